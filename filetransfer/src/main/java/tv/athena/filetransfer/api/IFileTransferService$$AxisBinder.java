/*
 * Binds the IFileTransferService interface to its FileTransferService implementation so the axis
 * provider lookup can build it.
 */
package tv.athena.filetransfer.api;

import tv.athena.core.axis.AxisProvider;
import tv.athena.filetransfer.impl.FileTransferService;

public final class IFileTransferService$$AxisBinder implements AxisProvider<IFileTransferService> {
    @Override
    public IFileTransferService buildAxisPoint(Class<IFileTransferService> cls) {
        // Builds a fresh instance on every call rather than reusing one.
        return new FileTransferService();
    }
}
