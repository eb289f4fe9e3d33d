/*
 * Counts elapsed seconds on a java.util.Timer thread and publishes the formatted time after each
 * tick, reset, or stop of a running task. Each update is sent as a Message with the string in obj
 * to the optional Handler and, if a view was given, set as text on the UI thread via View.post, so
 * that view must be a TextView. A single Timer is reused while startTimer and stopTimer swap its
 * TimerTask.
 */
package com.garlador.aviddev.util;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerComp {
    /**
     * Written by the timer thread on each tick and read when formatting; it is only zeroed by
     * resetTimer.
     */
    private long sec;
    private Timer timer = new Timer();
    private TimerTask task;
    private Handler handler;
    private View view;

    public TimerComp(Handler handler, View view) {
        this.handler = handler;
        this.view = view;
    }

    public long getSec() {
        return sec;
    }

    public long calculateMin(long sec) {
        return (sec / 60) % 60;
    }

    public long calculateHours(long sec) {
        return (sec / 3600);
    }

    public long calculateSec(long sec) {
        return sec % 60;
    }

    private void setDisplay() {
        String format = getTimeToString();
        Message msg = new Message();
        msg.obj = format;
        if (handler != null) {
            handler.sendMessage(msg);
        }
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The string is recomputed when the Runnable runs, so the view may show a
                    // later second than the message already sent to the handler.
                    String format = getTimeToString();
                    ((TextView) view).setText(format);
                }
            });
        }
    }

    public String getTimeToString() {
        String format;

        // Below one hour only minutes and seconds are shown: 3599 gives "59:59", while 3661 gives
        // "01:01:01". Hours never wrap, so 90000 gives "25:00:00".
        if (sec < 3600) {
            format = String.format("%02d:%02d", calculateMin(sec), calculateSec(sec));

        } else {
            format = String.format("%02d:%02d:%02d", calculateHours(sec), calculateMin(sec), calculateSec(sec));
        }
        return format;
    }

    public void resetTimer() {
        stopTimer();
        sec = 0;
        setDisplay();
    }

    public void startTimer() {
        // startTimer cancels any running task but keeps sec, so a stop followed by a start resumes
        // counting from the stopped value.
        stopTimer();
        task = new TimerTask() {
            @Override
            public void run() {
                sec++;
                setDisplay();
            }
        };
        // The first tick comes after one second and then once per second, so sec counts whole
        // seconds since start.
        timer.schedule(task, 1000, 1000);
    }

    public void stopTimer() {
        // Publishing happens only when a task was running, so repeated stop calls produce no extra
        // updates.
        if (task != null) {
            task.cancel();
            task = null;
            setDisplay();
        }
    }
}
