/*
 * Declares a single method that releases an instance's resources.
 */
package IxriLix.Data.Starfish.Core;

public interface IDisposable {
    /**
     * 释放当前实例占用的资源
     */
    void dispose() throws Exception;
}
