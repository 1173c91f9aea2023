/*
 * Holds a named address together with an integer connection state. Name and address are fixed at
 * construction, while the state can be changed later through setConnectState.
 */
package com.obbelix.pellemex.model;

public class ConnectionInfo {
    private String name;
    private String address;
    private int conctState = 0;

    public ConnectionInfo(String name, String address,int conctState) {
        this.name = name;
        this.address = address;
        this.conctState = conctState;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getConnectState(){
        return conctState;
    }

    public void  setConnectState(int conctState){
        this.conctState = conctState;
    }
}
