/*
 * Carries a boolean light state and the name of the current activity, so a receiver can tell which
 * screen the change concerns.
 */
package com.talleto.skin.entity;

public class LightStateEvent {

    public boolean state;
    public String currentActivityName;

    public LightStateEvent(boolean state,String currentActivityName){
        this.state=state;
        this.currentActivityName=currentActivityName;
    }

    public boolean isState() {
        return state;
    }

    public String getCurrentActivityName() {
        return currentActivityName;
    }
}
