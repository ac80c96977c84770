/*
 * Reads a WAV file from a raw resource chunk by chunk into a WavInfo: the RIFF form type, the fmt
 * fields and the data bytes. parser must be called first, and getWavInfo returns its result only
 * when a data chunk was read; after a failed parse it returns null.
 */
package com.bralaro.manager;

import android.content.Context;
import android.media.AudioFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavFile
{
	private Context context;
	private WavInfo wavInfo;

	/**
	 * Chunk ids are compared with these names case-insensitively after trimming, so "fmt " matches
	 * fmt.
	 */
	private enum enumWAV
	{
		RIFF , fmt , fact , data 
	};
	
	public WavFile(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Each pass reads an 8-byte chunk header, a 4-byte id and a 4-byte little-endian size. A RIFF
	 * chunk reads only its 4-byte form type and then continues into its nested chunks. Reading a
	 * data chunk does not stop the loop; an id that matches no known chunk does.
	 */
	public boolean parser(int ResourceID) throws IOException
	{
		boolean isCompleted = false;
		WavInfo info = new WavInfo();
		
		//Create resource
		InputStream wavStream = context.getResources().openRawResource(ResourceID);
		if(wavStream != null)
		{			
			try {
			while(true){
				//Get Header Name
				byte[] buffer_Header = new byte[4];
				wavStream.read(buffer_Header, 0, buffer_Header.length);
				String header = new String(buffer_Header);
				header = header.trim();
				
				//Get Header Size
				byte[] buffer_HeaderSize = new byte[4];
				wavStream.read(buffer_HeaderSize, 0, buffer_HeaderSize.length);
				int headerSize = ByteBuffer.wrap(buffer_HeaderSize).order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				//Parser Header
				if( header.equalsIgnoreCase(enumWAV.RIFF.name()) )
				{
					byte[] wave = new byte[4];
					wavStream.read(wave, 0, wave.length);
					String isWAVE = new String(wave);
					// A form type other than WAVE only leaves isWavFile false and does not stop
					// the parse.
					if(isWAVE.equalsIgnoreCase("WAVE"))
						info.isWavFile = true;
				}
				else if( header.equalsIgnoreCase(enumWAV.fmt.name()) )
				{
					byte[] bufferFmt = new byte[headerSize];
					wavStream.read(bufferFmt, 0, bufferFmt.length);
					parserFMT(info, bufferFmt);
				}
				else if( header.equalsIgnoreCase(enumWAV.fact.name()) )
				{
					byte[] bufferFact = new byte[headerSize];
					wavStream.read(bufferFact, 0, bufferFact.length);
					parserFACT(bufferFact);
				}
				else if( header.equalsIgnoreCase(enumWAV.data.name()) )
				{
					byte[] bufferData = new byte[headerSize];
					int offset = 0, count;
					// Reads repeat because a single read may return fewer bytes than requested; at
					// end of stream the rest of the buffer stays zero.
					while(offset < bufferData.length && (count = wavStream.read(bufferData, offset, bufferData.length - offset)) > 0)
						offset += count;
					info.wavData = bufferData;
					isCompleted = true;
				}
				else
				{
					// Unknown chunk or end of stream
					break;
				}
			}
			} finally {
				// Closes the resource stream even when a read throws.
				wavStream.close();
			}
			//If all data parser success , will be set data
			if(isCompleted)
				wavInfo = info;
			else
				wavInfo = null;
		}
		return isCompleted;
	}
	
	/**
	 * Reads the standard fmt layout at offsets 0, 2, 4, 8, 12 and 14; content shorter than 16
	 * bytes throws ArrayIndexOutOfBoundsException. The byte rate and block align are read but not
	 * stored.
	 */
	private void parserFMT(WavInfo info , byte[] content)
	{
		//0-1
		byte[] audioFormat = new byte[2];
		System.arraycopy(content, 0, audioFormat, 0, audioFormat.length);
		short audio_Format = ByteBuffer.wrap(audioFormat).order(ByteOrder.LITTLE_ENDIAN).getShort();
		
		//2-3
		byte[] channel = new byte[2];
		System.arraycopy(content, 2, channel, 0, channel.length);
		short channelCount = ByteBuffer.wrap(channel).order(ByteOrder.LITTLE_ENDIAN).getShort();
		
		//4-7
		byte[] sampleRate = new byte[4];
		System.arraycopy(content, 4, sampleRate, 0, sampleRate.length);	
		// Reversing the bytes and then reading them big-endian gives the little-endian value: 44
		// AC 00 00 becomes 00 00 AC 44, which is 44100.
		reverseByteArray(sampleRate);
		int wavSampleRate = ByteBuffer.wrap(sampleRate).getInt();
		
		//8-11
		byte[] byteRate = new byte[4];
		System.arraycopy(content, 8, byteRate, 0, byteRate.length);
		reverseByteArray(byteRate);
		ByteBuffer.wrap(byteRate).getInt();
		
		//12-13
		byte[] blockAlign = new byte[2];
		System.arraycopy(content, 12, blockAlign, 0, blockAlign.length);
		ByteBuffer.wrap(blockAlign).order(ByteOrder.LITTLE_ENDIAN).getShort();
		
		//14-15
		byte[] bitsPerSample = new byte[2];
		System.arraycopy(content, 14, bitsPerSample, 0, bitsPerSample.length);
		short bitsPerSampleValue = ByteBuffer.wrap(bitsPerSample).order(ByteOrder.LITTLE_ENDIAN).getShort();
		
		//Check PCM , 0x01 for PCM
		if(audio_Format == 0x01)
			info.isPCM = true;
		
		info.sampleRate = wavSampleRate;
		info.channelCount = channelCount;
		
		// Only 8 and 16 bits change the encoding; any other width keeps the WavInfo default of
		// 16-bit.
		switch(bitsPerSampleValue)
		{
			case 8:
				info.encoding = AudioFormat.ENCODING_PCM_8BIT;
				break;
			case 16:
				info.encoding = AudioFormat.ENCODING_PCM_16BIT;
				break;
		}
	}
	
	private void parserFACT(byte[] content)
	{
		
	}
	
	/**
	 * Reverses the array in place; the middle byte of an odd-length array stays where it is.
	 */
	private void reverseByteArray(byte[] bytes)
	{
		int len = bytes.length;
		int middle = len / 2;	
		for(int i = 0 ; i < middle ; i++)
		{
			int point = len - 1 - i;
			byte tmp = bytes[i];
			bytes[i] = bytes[point];
			bytes[point] = tmp;		
		}
	}
	
	public WavInfo getWavInfo()
	{
		return wavInfo;
	}
	
	/**
	 * Fields that no chunk sets keep these defaults, for example 44100 Hz mono 16-bit when there
	 * is no fmt chunk.
	 */
	public class WavInfo
	{
		/** 判別是否為WAV File */
		public boolean isWavFile = false;
		
		/** 判別WAVE資料是否為PCM格式 */
		public boolean isPCM = false;
		
		/** 取樣頻率 */
		public int sampleRate = 44100;
		
		/** 通道數量(單、雙) */
		public int channelCount = 1;
		
		/** 資料長度(8, 16) */
		public int encoding = AudioFormat.ENCODING_PCM_16BIT;
		
		/** 音訊資料 */
		public byte[] wavData = null;
	}
}
