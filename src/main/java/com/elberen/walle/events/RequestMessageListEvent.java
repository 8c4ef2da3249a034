/*
 * Immutable event carrying one count, the quantity added, fixed in the constructor and read
 * through its getter.
 */
package com.elberen.walle.events;

public class RequestMessageListEvent {

    private final int mQuantityAdded;

    public int getQuantityAdded(){
        return mQuantityAdded;
    }

    public RequestMessageListEvent(int quantityAdded){
        mQuantityAdded = quantityAdded;
    }


}
