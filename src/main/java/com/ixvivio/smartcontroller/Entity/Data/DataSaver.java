/*
 * Base thread type that holds a target directory, frame width and height, raw type and pattern for
 * saving frames.
 */
package com.ixvivio.smartcontroller.Entity.Data;

public class DataSaver extends Thread{
    String dir;
    int mWidth, mHeight, mType;
    int pattern;

    public void setParams(String dir, int width, int height, int rawType, int bayerPattern){

    }

}
