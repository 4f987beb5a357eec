package cdev.dir;

/**
 *	Definition of the status bit pattern of a device class.
 */
public interface BitPatternDefinition extends DirectoryItem {
}
