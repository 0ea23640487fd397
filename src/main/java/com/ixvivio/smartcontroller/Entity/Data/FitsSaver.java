/*
 * Runs as a thread that writes a FITS file through FITWriter, but only when the picture limit type
 * setting is 0. It opens the file with the frame geometry held in the fields inherited from
 * DataSaver, adds camera metadata read from the current settings, and then writes the trailer
 * straight away, with no frame written in between.
 */
package com.ixvivio.smartcontroller.Entity.Data;

import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.DataManager;
import com.ixvivio.smartcontroller.Entity.FITWriter;
import com.norsarex.ASIConstants;

/**
 * A thread to save the image data into a fits
 */
public class FitsSaver extends DataSaver {

    private DataManager dataManager;

    public FitsSaver(DataManager dataManager){
        this.dataManager = dataManager;
    }

    @Override
    public void run() {
        int picLimmit = CameraSettingHelper.getPicLimitType();
        long picInterval = CameraSettingHelper.getPicIntervalSeconds() * 1000;
        int picCapturedLimmit = CameraSettingHelper.getPicLimitFrames();

        if (picLimmit == 0) {
            String typed = DataManager.getColorSpaceStringByType(mType);
            // The camera name is wrapped in single quotes, as FITS string header values are. Every
            // other value is passed as text, and the bin setting is passed plus one.
            FITWriter.init(dir, mWidth, mHeight, mType, pattern, String.format("'%s'", Constants.camName), Constants.cameraTemp + "", CameraSettingHelper.getControlValue(Constants.mCamera, ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE)+"", CameraSettingHelper.getControlValue(Constants.mCamera, ASIConstants.ASI_CONTROL_TYPE.ASI_GAIN)+"", (CameraSettingHelper.getBin() + 1)+"");
            FITWriter.writetrailer();
        }
    }
}
