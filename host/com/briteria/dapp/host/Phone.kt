// Stand-ins for the phone's microphone, recorder and player in the start (not in the app): the host has
// no audio device, so Robolectric's AudioRecord, MediaRecorder and MediaPlayer hear and play these instead.
package com.briteria.dapp.host

import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/**
 * The phone's microphone: it hears the last sound given to [hear] once, at its real pace from that
 * moment, and silence around it. Each AudioRecord reads on from where it last read, as a device's does.
 */
object Microphone : ShadowAudioRecord.AudioRecordSourceProvider {
    const val RATE = 16_000
    private class Sound(val at: Long, val samples: ShortArray)

    private val origin = System.nanoTime()
    @Volatile private var sound = Sound(0, ShortArray(0))

    /** Samples since the start, on the wall clock. */
    fun now() = (System.nanoTime() - origin) * RATE / 1_000_000_000L

    /** From now on the microphone hears [samples], replacing what it still played. */
    fun hear(samples: ShortArray) { sound = Sound(now(), samples) }

    /** What the microphone heard between sample [from] and sample [to]. */
    fun heard(from: Long, to: Long): ShortArray {
        val s = sound
        return ShortArray((to - from).coerceAtLeast(0).toInt()) { k -> (from + k - s.at).let { i -> if (i in s.samples.indices) s.samples[i.toInt()] else 0 } }
    }

    override fun get(record: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        private var next = -1L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // A reader that fell more than a second behind lost what its buffer could not hold.
            if (next < now() - RATE) next = now()
            val ahead = next + sizeInShorts - now()
            if (ahead > 0) Thread.sleep(ahead * 1000 / RATE + 1)
            heard(next, next + sizeInShorts).copyInto(audioData, offsetInShorts)
            next += sizeInShorts
            return sizeInShorts
        }
    }
}

/** 16-bit mono PCM WAV files at [Microphone.RATE]. */
object Wav {
    fun read(file: File): ShortArray {
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(ByteArray(4) { b.get(at + it) }, Charsets.US_ASCII)
        require(b.limit() >= 12 && tag(0) == "RIFF" && tag(8) == "WAVE") { "${file.name} is not a WAV file" }
        var at = 12
        var pcm = false
        while (at + 8 <= b.limit()) {
            val size = b.getInt(at + 4)
            when (tag(at)) {
                "fmt " -> pcm = b.getShort(at + 8).toInt() == 1 && b.getShort(at + 10).toInt() == 1 &&
                    b.getInt(at + 12) == Microphone.RATE && b.getShort(at + 22).toInt() == 16
                "data" -> {
                    require(pcm) { "${file.name} is not 16-bit mono PCM at 16 kHz" }
                    return ShortArray(minOf(size, b.limit() - at - 8) / 2) { b.getShort(at + 8 + 2 * it) }
                }
            }
            at += 8 + size + (size and 1)
        }
        error("${file.name} holds no sound")
    }

    fun write(file: File, samples: ShortArray) {
        val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
        b.putInt(16).putShort(1).putShort(1).putInt(Microphone.RATE).putInt(Microphone.RATE * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { b.putShort(it) }
        file.writeBytes(b.array())
    }
}

/** The phone's recorder: a take holds what the microphone heard between start and stop, written at stop. */
@Implements(MediaRecorder::class)
class PhoneRecorder : ShadowMediaRecorder() {
    private var from = 0L

    @Implementation override fun start() { super.start(); from = Microphone.now() }

    @Implementation override fun stop() { super.stop(); Wav.write(File(outputPath), Microphone.heard(from, Microphone.now())) }
}

/** The phone's player: it plays a take for the take's length, then completes. */
@Implements(MediaPlayer::class)
class PhonePlayer : ShadowMediaPlayer() {
    @Implementation override fun setDataSource(path: String) {
        val ms = runCatching { Wav.read(File(path)).size * 1000L / Microphone.RATE }.getOrDefault(0L)
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(ms.toInt(), 0))
        super.setDataSource(path)
    }
}
