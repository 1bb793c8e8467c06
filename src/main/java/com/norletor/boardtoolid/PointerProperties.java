/*
 * Wraps a platform MotionEvent.PointerProperties together with a ToolSense, and at class load uses
 * reflection to reach extra tool fields on the platform class. Each lookup runs in its own try
 * block, so a missing field leaves only its own static reference null while the others still
 * resolve.
 */
package com.norletor.boardtoolid;

import android.view.MotionEvent;

import java.lang.reflect.Field;

public class PointerProperties{

    /**
     * These reflective handles stay null when the platform class has no such field, so any reader
     * has to check for null.
     */
    static Field extendedToolTypeField;
    static Field preferredToolColorIndexField;

    static Field toolVendorIdField;
    static Field toolProductIdField;
    static Field toolBlobField;


    static {
        try{
            extendedToolTypeField = MotionEvent.PointerProperties.class.getDeclaredField("extendedToolType");
            extendedToolTypeField.setAccessible(true);
        }catch(NoSuchFieldException e){
        }

        try{
            preferredToolColorIndexField = MotionEvent.PointerProperties.class.getDeclaredField("preferredToolColorIndex");
            preferredToolColorIndexField.setAccessible(true);
        }catch(NoSuchFieldException e){
        }

        try{
            toolVendorIdField = MotionEvent.PointerProperties.class.getDeclaredField("toolVendorId");
            toolVendorIdField.setAccessible(true);
        }catch(NoSuchFieldException e){
        }

        try{
            toolProductIdField = MotionEvent.PointerProperties.class.getDeclaredField("toolProductId");
            toolProductIdField.setAccessible(true);
        }catch(NoSuchFieldException e){
        }

        try{
            Field tempToolBlobField = MotionEvent.PointerProperties.class.getDeclaredField("toolBlob");

            // only accept the blob field when it is a byte array
            if(tempToolBlobField.getType() == byte[].class){
                toolBlobField = tempToolBlobField;
                toolBlobField.setAccessible(true);
            }
        }catch(NoSuchFieldException e){

        }
    }


    MotionEvent.PointerProperties motionEventPointerProperties;
    ToolSense toolSense;

    /**
     * Stores the given platform object by reference, not as a copy, and starts with a fresh
     * ToolSense.
     */
    public PointerProperties(MotionEvent.PointerProperties pointerProperties){
        this.motionEventPointerProperties = pointerProperties;
        this.toolSense = new ToolSense();
    }

}
