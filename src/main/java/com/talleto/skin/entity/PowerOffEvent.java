/*
 * Event with no data; its type alone signals a power-off.
 */
package com.talleto.skin.entity;

public class PowerOffEvent {

    public PowerOffEvent(){

    }
}
