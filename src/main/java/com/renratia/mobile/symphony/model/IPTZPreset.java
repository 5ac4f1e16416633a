/*
 * Preset of a PTZ camera; adds no members to ISymphonyItem.
 */
package com.renratia.mobile.symphony.model;

public interface IPTZPreset extends ISymphonyItem
{
}
