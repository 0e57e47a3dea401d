/*
 * Four language constants: Chinese, Japanese, Korean, and OTHER.
 */
package com.syverix.dataplane.util;

public enum Language {
    OTHER,
    CHINESE,
    JAPANESE,
    KOREAN;
}
