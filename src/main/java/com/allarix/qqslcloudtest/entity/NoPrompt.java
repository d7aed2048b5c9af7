/*
 * Stores four prompt flags, for the network, the mode, removing the offline map and GPS, each with
 * a getter and setter. The only constructor takes all four, so every instance starts with explicit
 * values and there is no default state.
 */
package com.allarix.qqslcloudtest.entity;

public class NoPrompt {


    private boolean network_prompt;
    private boolean mode_prompt;
    private boolean remove_offlineMap_prompt;
    private boolean gps_promppt;

    /**
     * Arguments go in field order: network, mode, remove offline map, then GPS; swapping two
     * booleans still compiles, so check the order at each call.
     */
    public NoPrompt(boolean network_prompt, boolean mode_prompt, boolean remove_offlineMap_prompt, boolean gps_promppt) {
        this.network_prompt = network_prompt;
        this.mode_prompt = mode_prompt;
        this.remove_offlineMap_prompt = remove_offlineMap_prompt;
        this.gps_promppt = gps_promppt;
    }

    public boolean isGps_promppt() {
        return gps_promppt;
    }

    public void setGps_promppt(boolean gps_promppt) {
        this.gps_promppt = gps_promppt;
    }

    public boolean isRemove_offlineMap_prompt() {
        return remove_offlineMap_prompt;
    }

    public void setRemove_offlineMap_prompt(boolean remove_offlineMap_prompt) {
        this.remove_offlineMap_prompt = remove_offlineMap_prompt;
    }

    public boolean isMode_prompt() {
        return mode_prompt;
    }

    public void setMode_prompt(boolean mode_prompt) {
        this.mode_prompt = mode_prompt;
    }

    public boolean isNetwork_prompt() {
        return network_prompt;
    }

    public void setNetwork_prompt(boolean network_prompt) {
        this.network_prompt = network_prompt;
    }
}
