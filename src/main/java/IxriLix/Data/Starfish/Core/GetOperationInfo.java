/*
 * Pairs a read's status with the value bytes it returned.
 */
package IxriLix.Data.Starfish.Core;

public class GetOperationInfo {
    public OperationStatus status;
    public byte[] value;
}
