// Stand-in for Mekanism's DataType: what a configured side does.
package mekanism.common.tile.component.config;

public enum DataType {
    NONE, INPUT, OUTPUT
}
