package com.lorlabex.tools;

/**
 * Scales sizes given in design units to pixels.
 */
public interface ICalRealScale {

    float calculateScale();

    float currentScale();

    int realSize(float size);

    float realSizeF(float size);
}
