/*
 * Captures microphone audio with AudioRecord and streams it to native code, which also reports how
 * many users need the microphone. The constructor picks a sample rate, channel mask and encoding
 * from the preferred input device and reports them to native code. Each processAudioBuffer pass
 * refreshes the user count, creates the recorder on demand or asks the handler for permission,
 * starts or stops it as the count changes, and forwards what it reads. stopRecording releases the
 * recorder and clears isInitialized, so the next demand builds a fresh recorder with the same
 * chosen format.
 */
package com.zenlalin.xeoma;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Message;
import android.util.Log;

class AudioRecordProcessor {
    private static final String LOG_TAG = "Audio record processor";
    private static final int BUFFER_ENLARGEMENT = 10;

    /**
     * These three lists are scanned in order by selectPreferredAudioFormat, and every match
     * overwrites the choice, so the last supported entry wins: a device offering 44100 and 8000
     * ends up at 8000.
     */
    private static final int[] sampleRatesInHz =
            new int[] { 44100, 22050, 11025, 8000 };
    private static final short[] channelConfigs =
            new short[] {
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.CHANNEL_IN_STEREO
            };
    private static final short[] audioFormats =
            new short[] {
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioFormat.ENCODING_PCM_8BIT
            };

    private AudioRecord recorder;

    private final XeomaMain.MessageHandler mHandler;

    private byte[] audioBuffer;

    /**
     * True only while recorder holds an instance in STATE_INITIALIZED; it guards every use of
     * recorder outside createRecorder and is cleared by stopRecording.
     */
    private boolean isInitialized;

    private int audioSourceType;

    private long currentTime;
    /**
     * Last count from nativeGetMicUsers, refreshed at most once a second; zero stops recording and
     * a positive count starts it.
     */
    private int micUsers = 0;

    /**
     * These stay 0 unless selectPreferredAudioFormat finds a device that lists values; while any
     * of them is 0, no recorder is ever created.
     */
    private int sampleRate = 0;
    private int channelMask = 0;
    private int audioFormat = 0;

    private XeomaMain parent;


    AudioRecordProcessor(int audioSourceType, XeomaMain.MessageHandler messageHandler, XeomaMain parent) {
        this.audioSourceType = audioSourceType;
        this.mHandler = messageHandler;
        this.parent = parent;

        selectPreferredAudioFormat();
    }

    /**
     * A failed start is only printed; isInitialized stays true, so the next pass sees a
     * non-recording state and retries.
     */
    void startRecording() {
        if (isInitialized) {
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isInitialized and the buffer are cleared even if stop threw, so the next demand creates a
     * new recorder rather than reusing this one.
     */
    void stopRecording() {
        if (isInitialized) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            isInitialized = false;
            audioBuffer = null;
        }
    }

    void processAudioBuffer() {
        if (!isInitialized) { // idle wait while no recorder is active
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (currentTime < (System.currentTimeMillis() - 1000)) {
            micUsers = nativeGetMicUsers();
            currentTime = System.currentTimeMillis();
        }

        // The recorder is only created on demand. If permission is missing, the handler is asked
        // to request it instead.
        if (!isInitialized && micUsers > 0 && !parent.isAudioRecordPermissionDeniedCompletely()) {

            // Each pass while permission is missing sends another request message; nothing is
            // created until permission is granted, and no more requests are sent once it is denied
            // completely.
            if (!parent.hasAudioRecordPermission()) {
                Message message = mHandler.obtainMessage();
                message.what = XeomaMain.REQUEST_PERMISSION_AUDIO_MS;
                mHandler.sendMessage(message);
            } else if (sampleRate != 0 && channelMask != 0 && audioFormat != 0) {
                createRecorder(audioSourceType, sampleRate, channelMask, audioFormat);
            }
        }

        // A freshly created recorder is not yet recording, so the second branch starts it in the
        // same pass that created it; when the count drops to zero, stopping also releases it.
        if (micUsers == 0 && isInitialized && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            stopRecording();
        } else if (micUsers > 0 && isInitialized && recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            startRecording();
        }

        if (isInitialized) {
            // Only positive counts are forwarded; the two listed error codes become 0, and any
            // other negative code is dropped by the same check.
            int bytesRead = readAudioBufferFromHardware();

            if (bytesRead > 0)
                nativeSendAudioBuffer(audioBuffer, bytesRead);
        }

    }

    private int readAudioBufferFromHardware() {
        int bytesRead = recorder.read(audioBuffer, 0, audioBuffer.length);

        if (bytesRead == AudioRecord.ERROR_BAD_VALUE ||
                bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
            bytesRead = 0;
        }

        return bytesRead;
    }

    private void createRecorder(int audioSourceType, int sampleRateInHz, int channelConfig, int audioFormat) {

        int minBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        if (minBufSize != AudioRecord.ERROR && minBufSize != AudioRecord.ERROR_BAD_VALUE) {
            boolean initFailed = false;

            try {
                // The internal buffer is ten times the minimum; for example, a minimum of 3584
                // bytes gives 35840 here, while the read buffer below gets 3584 >> 1 = 1792 bytes.
                recorder = new AudioRecord(
                        audioSourceType,
                        sampleRateInHz,
                        channelConfig,
                        audioFormat,
                        minBufSize * BUFFER_ENLARGEMENT
                );
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    recorder.setPreferredDevice(parent.getPreferredAudioRecordDevice());
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Error creating AudioRecord instance");
                initFailed = true;
            }

            if (!initFailed) {
                // The constructor can return an instance that is not initialized, so the state
                // check decides whether the object is usable; an unusable one is released.
                isInitialized = (recorder.getState() == AudioRecord.STATE_INITIALIZED);

                if (isInitialized)
                    audioBuffer = new byte[minBufSize >> 1];
                else
                    recorder.release();
            }
        }
    }

    public boolean getIsInitialized() {
        return this.isInitialized;
    }

    /**
     * Runs once, from the constructor; below Android M or with no preferred device, all three
     * fields stay 0, which disables recording. Each field starts at the device's first value and
     * is then replaced by any matching preferred entries.
     */
    private void selectPreferredAudioFormat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo audioDeviceInfo = parent.getPreferredAudioRecordDevice();

            if (audioDeviceInfo != null) {
                int sampleRates[] = audioDeviceInfo.getSampleRates();
                int channelMasks[] = audioDeviceInfo.getChannelMasks();
                int encodings[] = audioDeviceInfo.getEncodings();

                if (sampleRates.length > 0) {
                    sampleRate = sampleRates[0];

                    for (int preferredSampleRate : sampleRatesInHz) {

                        for (int s : sampleRates) {

                            if (preferredSampleRate == s)
                                sampleRate = preferredSampleRate;
                        }
                    }
                }

                if (channelMasks.length > 0) {
                    channelMask = channelMasks[0];

                    for (short preferredChannelConfig : channelConfigs) {

                        for (int s : channelMasks) {

                            if (preferredChannelConfig == s)
                                channelMask = preferredChannelConfig;
                        }
                    }
                }

                if (encodings.length > 0) {
                    audioFormat = encodings[0];

                    for (short preferredAudioFormat : audioFormats) {

                        for (int s : encodings) {

                            if (preferredAudioFormat == s)
                                audioFormat = preferredAudioFormat;
                        }
                    }
                }

                // Channel count is 1 for mono and 2 otherwise, and sample size is 1 byte for 8-bit
                // PCM and 2 otherwise; for example, a stereo 16-bit device gives (rate, 2, 2).
                if (sampleRate != 0 && channelMask != 0 && audioFormat != 0) {
                    nativeSendSoundInfoParameters(
                            sampleRate,
                            channelMask == AudioFormat.CHANNEL_IN_MONO ? 1 : 2,
                            audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2
                    );
                }
            }
        }
    }

    public native void nativeSendAudioBuffer(byte[] buffer, int size);
    public native int nativeGetMicUsers();
    public native void nativeSendSoundInfoParameters(int sampleRate, int channelCount, int sampleSize);
}
