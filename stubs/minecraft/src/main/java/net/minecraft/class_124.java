// Stand-in for Minecraft: ChatFormatting, the formattings the mod uses.
package net.minecraft;

public enum class_124 {
    field_1060, // green
    field_1061, // red
    field_1065, // gold
    field_1067, // bold
    field_1068, // white
    field_1079, // dark red
    field_1080  // gray
}
