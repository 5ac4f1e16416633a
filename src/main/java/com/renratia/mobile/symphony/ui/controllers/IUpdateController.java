package com.renratia.mobile.symphony.ui.controllers;

/**
 * A controller whose list is refreshed periodically by UpdateListTask.
 */
public interface IUpdateController {
    void update();
}
