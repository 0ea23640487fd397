/*
 * Abstract link of a handler chain that turns a CameraImage into processed bytes.
 */
package com.ixvivio.smartcontroller.Entity;

/**
 * 责任链里面的执行者
 */
public abstract class DataHandler {
    //持有一个后继对象引用
    private DataHandler nextHandler;

     abstract byte[] process(CameraImage cameraImage);
}
