package com.bralaro;

import java.util.ArrayList;

/**
 * Chooses the handler for the replies of a request by its command, the second entry.
 */
final class MessageHandlerFactory {

    static IMessageHandler getMessageHandler(Variable request) {
        // RemoteRequest stashed the request as it was before sending.
        request.restore();
        Object[] entries = request._deque.toArray();
        Object command = entries.length > 1 ? entries[1] : null;
        if (command == DeviceManagementCommand.ListenDevice) {
            return new DeviceListenerMessageHandler();
        }
        if (command == DeviceManagementCommand.ListDevices) {
            return new ListDevicesMessageHandler();
        }
        return new SimpleMessageHandler();
    }

    /**
     * The service lists devices as DeviceDescriptors; the client reads BiometricsDevices.
     */
    private static final class ListDevicesMessageHandler implements IMessageHandler {
        @Override
        public boolean handle(ISubject subject, Variable msg, ServiceClient client) {
            if (Variable.peek(msg) == ErrorCode.NoError) {
                ErrorCode errorCode = Variable.pop(msg);
                ArrayList<DeviceDescriptor> descriptors = Variable.pop(msg);
                BiometricsDevice[] devices = new BiometricsDevice[descriptors.size()];
                for (int i = 0; i < devices.length; i++) {
                    devices[i] = new BiometricsDevice(client, descriptors.get(i));
                }
                Variable.push(msg, errorCode);
                Variable.push(msg, devices);
            }
            return false;
        }
    }
}
