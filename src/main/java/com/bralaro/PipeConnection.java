/*
 * Connects to QService in the app named by ServiceClient.appName over one static binding, which
 * bind creates on first use and all instances share. An instance sends one command under a random
 * id, with its own callback stub. The service's results go into a blocking queue that getMessage
 * drains, and a sentinel in that queue marks the end: completion, a RemoteException or the death
 * of the service process. Calls go connect, sendMessage, getMessage until it returns null, then
 * close; release drops the shared binding.
 */
package com.bralaro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Client half of the binder link to QService in the QManager app. All connections share one
 * binding; each sends its command under its own id and queues the replies that the service
 * reports back, up to the completion of the command.
 */
class PipeConnection implements IConnection {
    private static final String SERVICE_CLASS = "com.bralaro.QService";
    private static final long BIND_TIMEOUT_SECONDS = 10;
    /**
     * A sentinel compared by identity; it is never handed to callers, only turned into null.
     */
    private static final Variable COMPLETED = new Variable();

    /**
     * Guarded by the class lock in bind and release; the context is kept so that unbinding uses
     * the same context that bound.
     */
    private static Binding _binding = null;
    private static Context _bindingContext = null;

    private final Context _context;
    /**
     * A fresh UUID for each connection, so the commands of concurrent connections have different
     * ids in the service.
     */
    private final String _commandId = UUID.randomUUID().toString();
    private final LinkedBlockingQueue<Variable> _replies = new LinkedBlockingQueue<Variable>();
    private IQService _service = null;
    private boolean _sent = false;
    /**
     * Once true, getMessage returns null without blocking again.
     */
    private volatile boolean _completed = false;

    /**
     * If the service process dies, this queues the end marker, so a reader waiting in take is
     * released.
     */
    private final IBinder.DeathRecipient _death = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            _replies.offer(COMPLETED);
        }
    };

    private final IQServiceNotify.Stub _notify = new IQServiceNotify.Stub() {
        @Override
        public void onQServiceResultCode(Variable variable) {
            // Runs on a binder thread; offer on this unbounded queue does not block, so the
            // service is not held up.
            _replies.offer(variable);
        }

        @Override
        public void onCommandCompleted(String commandId) {
            // The id is not compared, because each connection passes its own stub.
            _replies.offer(COMPLETED);
        }
    };

    PipeConnection(Context context) {
        _context = context;
    }

    @Override
    public boolean connect() {
        try {
            // bind returns null when the service was not bound or did not connect in time; an
            // interrupt restores the thread's flag and leaves _service null, so connect returns
            // false.
            _service = bind(_context);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return _service != null;
    }

    @Override
    public boolean sendMessage(Variable message) {
        if (_service == null) {
            return false;
        }
        try {
            // The service takes the command apart; across processes it gets its own copy, so here too.
            _sent = _service.sendCommand(_commandId, Variable.deserialize(Variable.serialize(message)), _notify);
            if (_sent) {
                // If linkToDeath throws because the service has just died, _sent stays true and
                // the catch queues the end marker, so getMessage still returns null.
                _service.asBinder().linkToDeath(_death, 0);
            }
        } catch (RemoteException e) {
            Util.LOG(e);
            // Queuing the end here lets a later getMessage return null instead of blocking
            // forever.
            _replies.offer(COMPLETED);
        }
        return _sent;
    }

    @Override
    public Variable getMessage() {
        // Before an accepted send there is nothing to wait for, and after the end every call
        // returns null.
        if (!_sent || _completed) {
            return null;
        }
        try {
            // Blocks with no timeout; only a reply, the end marker or an interrupt releases it.
            Variable reply = _replies.take();
            if (reply == COMPLETED) {
                _completed = true;
                return null;
            }
            return reply;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Cancels the command if it still runs, and lets the service forget it.
     */
    @Override
    public void close() {
        // Nothing was registered with the service unless the send was accepted.
        if (_sent) {
            try {
                _service.asBinder().unlinkToDeath(_death, 0);
            } catch (java.util.NoSuchElementException e) {
                // linkToDeath failed because the service had already died
                Util.LOG(e);
            }
            try {
                // Sent even when the command has already completed.
                _service.cancelCommand(_commandId);
            } catch (RemoteException e) {
                Util.LOG(e);
            }
        }
    }

    /**
     * Unbinds the shared binding; the next connect binds again.
     */
    static synchronized void release() {
        if (_binding != null) {
            _bindingContext.unbindService(_binding);
            _binding = null;
            _bindingContext = null;
        }
    }

    private static synchronized IQService bind(Context context) throws InterruptedException {
        if (_binding == null) {
            // Binds with the application context when one exists, so the binding is not tied to a
            // shorter-lived context.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Intent intent = new Intent().setComponent(new ComponentName(ServiceClient.appName, SERVICE_CLASS));
            Binding binding = new Binding();
            boolean bound;
            if (Build.VERSION.SDK_INT >= 29) {
                // Callers block on the service, possibly on the main thread, so the connection is
                // not delivered there.
                bound = appContext.bindService(intent, Context.BIND_AUTO_CREATE, binding, binding);
            } else {
                // Older platforms take no executor here, and the connection callbacks come on the
                // main thread.
                bound = appContext.bindService(intent, binding, Context.BIND_AUTO_CREATE);
            }
            if (!bound) {
                // The binding is undone even though bindService returned false, as the platform
                // asks, so that nothing stays registered.
                appContext.unbindService(binding);
                return null;
            }
            // Stored before the connection arrives, so later callers wait on the same latch
            // instead of binding again.
            _binding = binding;
            _bindingContext = appContext;
        }
        // Waits at most 10 seconds, and the result of await is ignored: on a timeout service is
        // still null, so connect fails. Once the latch is counted down, every later caller passes
        // at once.
        _binding.connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return _binding.service;
    }

    private static final class Binding implements ServiceConnection, Executor {
        final CountDownLatch connected = new CountDownLatch(1);
        /**
         * Written on the thread that delivers the connection and read by callers after the latch.
         */
        volatile IQService service = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IQService.Stub.asInterface(binder);
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The latch stays open, so later binds return null at once until the platform connects
            // again or release is called.
            service = null;
        }

        @Override
        public void execute(Runnable command) {
            // Runs each connection callback right on the thread that delivers it, rather than
            // posting it elsewhere.
            command.run();
        }
    }
}
