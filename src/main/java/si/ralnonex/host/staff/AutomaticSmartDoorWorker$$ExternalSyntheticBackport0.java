/*
 * Declares an empty final class with no fields or methods.
 */
package si.ralnonex.host.staff;

public final class AutomaticSmartDoorWorker$$ExternalSyntheticBackport0 {
}
