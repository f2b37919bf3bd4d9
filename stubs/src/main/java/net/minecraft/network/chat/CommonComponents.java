// Stand-in for Minecraft's CommonComponents: shared UI texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_OK = Component.translatable("gui.ok");
    public static final Component GUI_PROCEED = Component.translatable("gui.proceed");
    public static final Component GUI_CONTINUE = Component.translatable("gui.continue");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_TO_TITLE = Component.translatable("gui.toTitle");
    public static final Component GUI_ACKNOWLEDGE = Component.translatable("gui.acknowledge");
    public static final Component CONNECT_FAILED = Component.translatable("connect.failed");
    public static final Component NEW_LINE = Component.literal("\n");
    public static final Component NARRATION_SEPARATOR = Component.literal(". ");
    public static final Component ELLIPSIS = Component.literal("...");
    public static final Component SPACE = space();

    private CommonComponents() { }

    public static MutableComponent space() { return Component.literal(" "); }
    public static MutableComponent days(long n) { return Component.translatable("gui.days", n); }
    public static MutableComponent hours(long n) { return Component.translatable("gui.hours", n); }
    public static MutableComponent minutes(long n) { return Component.translatable("gui.minutes", n); }
    public static Component optionStatus(boolean on) { return on ? OPTION_ON : OPTION_OFF; }
    public static MutableComponent optionNameValue(Component name, Component value) { return Component.translatable("options.generic_value", name, value); }
    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.length; i++) { if (i > 0) out.append(NARRATION_SEPARATOR); out.append(parts[i]); }
        return out;
    }
    public static Component joinLines(Component... lines) { return joinLines(java.util.List.of(lines)); }
    public static Component joinLines(java.util.Collection<? extends Component> lines) { return ComponentUtils.formatList(lines, NEW_LINE); }
}
