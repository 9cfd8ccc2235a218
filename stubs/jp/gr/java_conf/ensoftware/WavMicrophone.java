// Stand-in for the microphone, not part of the app: Robolectric's AudioRecord reads a 16-bit mono
// WAV file through it, at the file's own pace like a live microphone, looping at its end.
package jp.gr.java_conf.ensoftware;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class WavMicrophone implements ShadowAudioRecord.AudioRecordSource {
	private final short[] m_sData;
	private final int m_nRate;
	private int m_nPos;
	private long m_nDelivered;
	private long m_nStartTime;

	public WavMicrophone(String strFile) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(strFile))).order(ByteOrder.LITTLE_ENDIAN);
		if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)	// "RIFF", "WAVE"
			throw new IOException(strFile + " is not a WAV file");
		int nRate = 0;
		short[] sData = null;
		int nPos = 12;
		while (nPos + 8 <= b.limit()) {
			int nId = b.getInt(nPos);
			int nLen = b.getInt(nPos + 4);
			if (nId == 0x20746d66) {	// "fmt "
				if (b.getShort(nPos + 8) != 1 || b.getShort(nPos + 10) != 1 || b.getShort(nPos + 22) != 16)
					throw new IOException(strFile + " is not 16-bit mono PCM");
				nRate = b.getInt(nPos + 12);
			} else if (nId == 0x61746164) {	// "data"
				sData = new short[Math.min(nLen, b.limit() - nPos - 8) / 2];
				b.position(nPos + 8);
				b.asShortBuffer().get(sData);
			}
			nPos += 8 + nLen + (nLen & 1);
		}
		if (nRate == 0 || sData == null || sData.length == 0)
			throw new IOException(strFile + " holds no samples");
		m_nRate = nRate;
		m_sData = sData;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		for (int i = 0; i < sizeInShorts; i++) {
			audioData[offsetInShorts + i] = m_sData[m_nPos];
			m_nPos = (m_nPos + 1) % m_sData.length;
		}
		// A read returns once the samples it hands on have been "heard".
		if (m_nStartTime == 0)
			m_nStartTime = System.nanoTime();
		m_nDelivered += sizeInShorts;
		long nWait = m_nStartTime + m_nDelivered * 1000000000L / m_nRate - System.nanoTime();
		if (0 < nWait) {
			try {
				Thread.sleep(nWait / 1000000L, (int) (nWait % 1000000L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return sizeInShorts;
	}
}
