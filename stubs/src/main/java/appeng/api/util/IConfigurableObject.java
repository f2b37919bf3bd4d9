// Stand-in for AE2's IConfigurableObject: something that has settings.
package appeng.api.util;

public interface IConfigurableObject {
    IConfigManager getConfigManager();
}
