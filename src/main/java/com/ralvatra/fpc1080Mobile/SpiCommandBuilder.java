/*
 * Accumulates a byte sequence of bridge opcodes and SPI sensor commands in a growable stream, to
 * be taken out with commandArray and sent as one write. Callers append chip-select changes, send
 * and read headers, raw command bytes and a send-immediate opcode in the order the bus should see
 * them. They then call clear before building the next sequence. The constants give opcodes, pin
 * masks, sensor command bytes and register addresses already shifted left two bits.
 */
package com.ralvatra.fpc1080Mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SpiCommandBuilder
{
	/**
	 * Starts at 1024 bytes and grows as needed; it holds everything queued since the last clear.
	 */
	protected ByteArrayOutputStream commandStream = new ByteArrayOutputStream(1024);

	/* MPSSE Command Opcodes */
	public static final int FPC_SET_LOW_PINS = 0x80;
	public static final int FPC_READ_LOW_PINS = 0x81;
	public static final int FPC_SET_HIGH_PINS = 0x82;
	public static final int FPC_READ_HIGH_PINS = 0x83;
	public static final int FPC_SEND_IMMEDIATE = 0x87;
	public static final int FPC_WAIT_IRQ_HIGH = 0x88;
	public static final int FPC_SET_CLOCK_DIV = 0x86;
	public static final int FPC_DISABLE_LOOPBACK = 0x85;
	public static final int FPC_ENABLE_3_PHASE = 0x8C;
	public static final int FPC_ENABLE_CLOCKDIV_5 = 0x8B;
	
	/* FT2232H GPIO  */
	public static final int FPC_ADBUS0_CLK = 1;
	/**
	 * Each pin constant is a single bit, so masks are made by OR-ing them, e.g. CS | MOSI | CLK
	 * gives 8 | 2 | 1 = 11.
	 */
	public static final int FPC_ADBUS1_MOSI = 2;
	public static final int FPC_ADBUS2_MISO = 4;
	public static final int FPC_ADBUS3_CS = 8;
	public static final int FPC_ADBUS4_GPIOL0 = 16;
	public static final int FPC_ADBUS5_GPIOL1 = 32;
	public static final int FPC_ADBUS6_GPIOL2 = 64;
	public static final int FPC_ADBUS7_GPIOL3 = 128;

	public static final int FPC_ACBUS0_GPIOH0 = 1;
	public static final int FPC_ACBUS1_GPIOH1 = 2;
	public static final int FPC_ACBUS2_GPIOH2 = 4;
	public static final int FPC_ACBUS3_GPIOH3 = 8;
	public static final int FPC_ACBUS4_GPIOH4 = 16;
	public final int FPC_ACBUS5_IRQ = 32;
	public static final int FPC_ACBUS6_RESET = 64;
	public static final int FPC_ACBUS7_GPIOH7 = 128; 
	
	public static final int FPC_IN_POS = 32;
	public static final int FPC_OUT_NEG = 17;

	public static final int FPC_DISABLE_ADATPIVE_CLOCKING = 151;
	
	public static final int FPC_DISABLE_CLOCKDIV_5 = 138;
	public static final int FPC_DISABLE_3_PHASE = 141;
 
	/**
	 * Transfer lengths are sent as length minus one, split into a low and a high byte. For 300
	 * bytes, 299 is 0x12B, giving low 0x2B and high 0x01. A length of 1 encodes as 0 and 0, and
	 * lengths above 65536 lose their upper bits.
	 */
	int FPC_TRANSFER_SIZE_L(int x) {
		 return (((x-1) & 0xFF));

	}
	
	int FPC_TRANSFER_SIZE_H(int x)
	{
		 return ((((x-1) >> 8) & 0xFF));
	}
	
	/* CMD SPI SIGNS */
	
	public final int CAPTURE_IMAGE= 0xc0;
	public final int READ_AND_CAPTURE_IMAGE = 0xcC;
	public final int READ_IMAGE_DATA = 0xc4;
	public final int CONTINUE_READ_IMAGE_DATA = 0xc8;
	public final int CLEAR_MEMORY_ADDRESS = 0xb0;
	public final int SWAP_MEMORIES = 0xb4;
	public final int WRITE_TO_MEMORY_N_BYTES = 0xb8;
	public final int SET_SMART_SENSOR_REFERENCE = 0x48;
	public final int READ_SMART_SENSOR_DATA = 0x10;
	public final int READ_INTERRUPT_WITH_CLEAR = 0x64;//Clear all interrupts
	public final int READ_INTERRUPT_WITH_NO_CLEAR = 0x18;//Don't clear any interrupt
	public final int FINGER_PRESENT_QUERY= 0x20;
	public final int WAIT_FOR_FINGER_PRESENT= 0x24;
	public final int ACTIVATE_SLEEP_MODE = 0x28;
	public final int ACTIVATE_DEEP_SLEEP_MODE = 0x2c;
	public final int ACTIVATE_NAVIGATION_MODE = 0x30;
	public final int ACTIVATE_IDLE_MODE = 0x34;
	public final int ONE_SINGLE_NAVIGATION= 0x8c;
	
	/**
	 * Each address is a register number shifted left two bits, leaving the low two bits zero; e.g.
	 * 0x14<<2 is 0x50.
	 */
	int FNGR_DWN_MIN = (0xe<<2);
	int FNGR_DWN_MID = (0x13<<2);
	int FNGR_DWN_MAX = (0xf<<2);
	int FNGR_DET_THRESHOLD = (0x17<<2);
	int FNGR_LOST_THRESHOLD = (0x18<<2);
	int FNGR_LOST_CNTR = (0x1B<<2);
	int FNGR_DOWN_CNTR = (0x1C<<2);
	int FD_PXL_SUM = (0x1A<<2);
	int SLEEP_CNTR = (0x1d<<2);
	int NAV_CNTR = (0x20<<2);
	int FNGR_DET_CNTR = (0x24<<2);
	int COL_RD_SPEED       = (0x14<<2);
	int DX_THRESHOLD       = (0x15<<2);
	int DY_THRESHOLD       = (0x16<<2);
	int FPC_INTERRUPTS       = (0x6<<2);
	int FPC_INTERRUPTS_CLEAR       = (0x19<<2);
	int FPC_STATUS       = (0x5<<2);
	int FPC_DEBUG       = (0x34<<2);

	int FNGR_DRIVE_CONF   = (0x7<<2);
	int TST_PATTERN1_XREG = (0x1e<<2);
	int TST_PATTERN2_XREG = (0x1f<<2);
	int SMART_SENS_DATA   = (0x4<<2);
	int HW_ID             = (0x27<<2);
	int FPC_CONFIG        = (0x11<<2);
	
	int ANA_TEST_CTRL 	  = (0x21<<2);
	int ANA_TEST_NUMBER	  = (0x10<<2);
	
	int OSC_HI_TRIM       = (0x25<<2);
	int OSC_LO_TRIM       = (0x26<<2);
	int ADC_OFFSET        = (0x28<<2);
	int ADC_GAIN          = (0x29<<2);
	int PXL_SETUP         = (0x2a<<2);
	int IMG_ROW_SEL       = (0x2b<<2);
	int ADC_SETUP 		  = (0x22<<2);
	
	int BIAS_GEN_TRIM       = (0x2f<<2);
	
	/**
	 * Queues the set-low-pins opcode, a value byte and a direction byte. Any positive slave drives
	 * chip select high; zero or negative drives it low.
	 */
	void addSpiSetSlaveSelect(int slave)
	{
		commandStream.write(FPC_SET_LOW_PINS);

		// pin values: chip select high or low
		commandStream.write(slave>0 ? FPC_ADBUS3_CS : 0);

		// direction byte: CS, MOSI and CLK as outputs
		commandStream.write(FPC_ADBUS3_CS | FPC_ADBUS1_MOSI | FPC_ADBUS0_CLK);
	}
	
	/**
	 * Queues only the header for a send of length bytes; the data bytes have to be appended after
	 * it, e.g. with queueByte.
	 */
	void addSpiSend(int length)
	{
		commandStream.write(FPC_OUT_NEG);
		commandStream.write(FPC_TRANSFER_SIZE_L(length));
		commandStream.write(FPC_TRANSFER_SIZE_H(length));
	}
	
	/**
	 * Queues a read header for length bytes; the bytes read back are not part of this stream.
	 */
	void addSpiRead(int length)
	{
		commandStream.write(FPC_IN_POS);
		commandStream.write(FPC_TRANSFER_SIZE_L(length));
		commandStream.write(FPC_TRANSFER_SIZE_H(length));
	}
	
	void queueByte(int b)
	{
		commandStream.write(b);
	}
	
	void addSendImmmediate()
	{
		commandStream.write(FPC_SEND_IMMEDIATE);
	}

	byte[] commandArray()
	{
		return commandStream.toByteArray();
	}
	
	/**
	 * reset drops all queued bytes but keeps the grown buffer, so the builder can be reused.
	 */
	void clear()
	{
			try {
				commandStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			commandStream.reset();
	}

	/**
	 * Builds a full copy of the stream just to measure it, so it costs as much as commandArray.
	 */
	public int size(){
		return commandArray().length;
	}
}
