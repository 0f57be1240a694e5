package com.elveto.cmsdkCore.consumption;

/**
 * Callback interface for reading the consumption state
 */
public interface ConsumptionStateReadCallback {

    /**
     * Called with the state that was read.
     */
    void onConsumptionStateReadSuccess(ConsumptionStateReadHolder state);

    /**
     * Failure carries no cause or error detail.
     */
    void onConsumptionStateReadFailure();
}
