// Stand-in for Mekanism's TransmissionType: what a side configuration is about.
package mekanism.common.lib.transmitter;

public enum TransmissionType {
    ENERGY, ITEM
}
