/* Stand-in for Minecraft's Formatting (host, not part of the mod): the stand-in draws no colours. */
package net.minecraft;

public enum class_124 {
    field_1060, // grün
    field_1061, // rot
    field_1054, // gelb
    field_1065, // gold
    field_1067, // fett
    field_1080  // grau
}
