// Stand-in for play-services-gcm (not served): com.google.android.gms.gcm.OneoffTask, only what the app calls.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    final long windowStart;
    final long windowEnd;

    OneoffTask(Builder b) {
        super(b.service, b.tag, b.extras);
        windowStart = b.windowStart;
        windowEnd = b.windowEnd;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;
        private long windowStart;
        private long windowEnd;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setExecutionWindow(long startSeconds, long endSeconds) {
            windowStart = startSeconds;
            windowEnd = endSeconds;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The network and the execution window go unused in this stub, which runs the task at
         * once; the library waits for both.
         */
        public Builder setRequiredNetwork(int state) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public OneoffTask build() {
            if (service == null || tag == null) {
                throw new IllegalArgumentException("service and tag are required");
            }
            return new OneoffTask(this);
        }
    }
}
