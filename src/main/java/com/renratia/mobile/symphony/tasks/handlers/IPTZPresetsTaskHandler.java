package com.renratia.mobile.symphony.tasks.handlers;

import com.renratia.mobile.symphony.model.ICamera;

/**
 * Results of a PTZPresetsTask; on success the camera carries its presets.
 */
public interface IPTZPresetsTaskHandler {
    public void onLoadPTZPresetsSuccess(ICamera camera);

    public void onLoadPTZPresetsFailed();
}
