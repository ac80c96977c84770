package com.ralvatra.fpc1080Mobile;

/**
 * Only queues bytes into commandStream. Nothing is sent here; callers write commandArray() to the
 * device themselves.
 */
public class Fpc1080CommandBuilder extends SpiCommandBuilder {

    /*****************************************************************************
     * Add command to wait for the sensor interrupt
     ****************************************************************************/
    public void addWaitIrq() {
        commandStream.write(FPC_WAIT_IRQ_HIGH); //88, wait for IRQ
    }

    /*****************************************************************************
     * Write a value to a sensor register
     ****************************************************************************/
    public void addWriteRegister(int register, int value) {
        // Pull cs low
        addSpiSetSlaveSelect(0);

        // Number of bytes in SPI frame
        addSpiSend(2);

        // SPI frame data
        queueByte(register);
        queueByte(value);

        // Pull cs high
        addSpiSetSlaveSelect(1);
    }

    /*****************************************************************************
     * Read a single byte from a sensor register
     ****************************************************************************/
    public void addReadRegister(int register) {
        // Pull cs low
        addSpiSetSlaveSelect(0);

        // Number of bytes in SPI frame
        addSpiSend(1);

        // SPI frame data
        queueByte(register);

        // Read back
        addSpiRead(1);

        // Pull cs high
        addSpiSetSlaveSelect(1);
    }

    /*****************************************************************************
     * Send a command byte followed by zero bytes, then optionally read back
     ****************************************************************************/
    public void addSendRead(int send_value, int send_bytes, int read_bytes) {
        addSpiSetSlaveSelect(0);

        // Number of bytes in SPI frame
        addSpiSend(send_bytes + 1);

        // The frame is the command byte plus send_bytes zero bytes, so its length is send_bytes +
        // 1. For example, addSendRead(0x64, 1, 0) sends 0x64, 0x00.
        queueByte(send_value);
        for(int i=0; i<send_bytes; i++)
            queueByte(0x00);

        // The read is queued before chip select goes high, so it falls inside the same frame. A
        // read_bytes of 0 or less queues no read.
        if(read_bytes > 0)
            addSpiRead(read_bytes);

        addSpiSetSlaveSelect(1);
    }
    /**
     * Sends the command byte alone: a one-byte frame with no padding and no read.
     */
    public void addSendRead(int send_value) {
        addSendRead(send_value, 0, 0);
    }

    /*****************************************************************************
     * Answers with single byte containing status of gpios
     *
     ****************************************************************************/
    public void addReadGpios() {
        // Written straight to the stream, with no chip select around it. The one-byte reply is
        // what readIRQSignal reads and tests against mask 0x20.
        commandStream.write(FPC_READ_HIGH_PINS); //83, READ GPIO
    }
}
