// Stand-in for Minecraft's class_424, a progress screen: opened instead of the title screen when -Dstandin.titleScreen=progress.
package net.minecraft;

public class class_424 extends class_437 {}
