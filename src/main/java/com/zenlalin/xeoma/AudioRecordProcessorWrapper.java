/*
 * Runs the audio processor on a TaskHandler: each task pass calls processAudioBuffer, and the
 * handler's stop callback releases the recorder. start begins the task; stop forwards to the
 * handler only while a recorder is initialized, so calling it while idle leaves the task running.
 */
package com.zenlalin.xeoma;

import android.util.Log;

class AudioRecordProcessorWrapper {
    private static final String LOG_TAG = "Audio Record Processor Wrapper";
    private AudioRecordProcessor audioRecordProcessor;
    private TaskHandler audioRecordingTaskHandler;


    AudioRecordProcessorWrapper(XeomaMain.MessageHandler messageHandler, int audioSourceType, XeomaMain parent) {
        audioRecordProcessor = new AudioRecordProcessor(audioSourceType,messageHandler, parent);

        audioRecordingTaskHandler = new TaskHandler(0L, new TaskHandler.TaskHandlerCallback() {
                @Override
                public void processTask() {
                    audioRecordProcessor.processAudioBuffer();
                }

                @Override
                public void onStop() {
                    audioRecordProcessor.stopRecording();
                }
            }
        );
    }


    void start() {
        Log.d(LOG_TAG, "Start ...");
        audioRecordingTaskHandler.start();
    }

    void stop() {
        if (audioRecordProcessor.getIsInitialized()) {
            Log.d(LOG_TAG, "Stop ...");
            audioRecordingTaskHandler.stop();
        }

    }
}
