/*
 * Positions a HighLight tip to the right of its target at rectF.width() + rightMargin + xOffset,
 * with its top at the target's top plus yOffset.
 */
package com.ixvivio.smartcontroller.Entity;

import android.graphics.RectF;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.position.OnBaseCallback;

public class OnPosCallback extends OnBaseCallback {

        private float xOffset, yOffset;

        /**
         * Both offsets stay 0 with this constructor.
         */
        public OnPosCallback() {
        }

        public OnPosCallback(float xOffset, float yOffset) {
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }

        @Override
        public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
            marginInfo.rightMargin = rectF.width() + rightMargin + xOffset;
            marginInfo.topMargin = rectF.top + yOffset;

        }
    }
