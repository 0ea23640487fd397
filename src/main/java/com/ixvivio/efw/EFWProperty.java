/*
 * Holds an EFW's name, which starts as "EFW", and its slot count, which starts at 0;
 * EFW.getProperty fills only the count.
 */
package com.ixvivio.efw;

/**
 * EFW 设备的属性
 */
public class EFWProperty {

    /**
     * 设备名称
     */
    private String name = "EFW";
    /**
     * EFW 插槽数
     */
    private int slotNum = 0;

    public String getName() { return name; }

    public int getSlotNum() { return slotNum; }

    public void setName(String name) { this.name = name; }

    public void setSlotNum(int count) { slotNum = count; }
}
