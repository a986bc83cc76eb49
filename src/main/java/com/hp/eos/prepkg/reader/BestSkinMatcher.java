/*
 * Chooses the skin whose declared dimensions best fit the device screen by giving each skin an
 * integer score and keeping the highest. Skins with a smallest width compare it with the shorter
 * screen side. Other skins compare width, then height, with width weighted a hundred times more
 * than height, so height only breaks ties in width rank.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.util.List;

public class BestSkinMatcher {
    private static final int SCORE_MATCH_INVALID = -2;
    private static final int SCORE_MATCH_NO = -1;
    private static final int SCORE_MATCH_WORST = 1;
    private static final int SCORE_MATCH_POSSIBLE = 2;
    private static final int SCORE_MATCH_DEFAULT = 3;
    private static final int SCORE_MATCH_BEST = 4;

    private static final int FACTOR_SMALLEST_WIDTH = 100000;
    private static final int FACTOR_WIDTH = 100000;
    private static final int FACTOR_HEIGHT = 1000;

    private DeviceInfo deviceInfo;

    public BestSkinMatcher(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public MobilityAppSkin match(List<MobilityAppSkin> skins) {
        // Starting below both negative scores means even an invalid or oversized skin is picked
        // when nothing better exists; ties keep the earlier skin and an empty list yields null.
        int maxScore = -100;
        MobilityAppSkin selectedSkin = null;
        for (MobilityAppSkin skin : skins) {
            int skinScore = tryMatch(deviceInfo.getWidth(), deviceInfo.getHeight(), skin.getSmallWidth(),
                    skin.getWidth(), skin.getHeight());
            if (skinScore > maxScore) {
                maxScore = skinScore;
                selectedSkin = skin;
            }
        }
        return selectedSkin;
    }

    private int tryMatch(short screenWidth, short screenHeight, short skinSmallWidth, short skinWidthDP,
            short skinHeightDP) {
        int score = 0;
        if (skinSmallWidth <= 0) {
            // 使用skin-width和skin-height匹配
            if (skinWidthDP <= 0) {
                // skin-width没有指定
                score = SCORE_MATCH_INVALID;
            } else {
                // Width rank: equal 4, smaller 3, larger 1, times 100000; e.g. a 360-wide screen
                // gives a 360 skin 400000 and a 320 skin 300000.
                if (skinWidthDP < screenWidth) {
                    score += SCORE_MATCH_DEFAULT * FACTOR_WIDTH;
                } else if (skinWidthDP == screenWidth) {
                    score += SCORE_MATCH_BEST * FACTOR_WIDTH;
                } else {
                    score += SCORE_MATCH_WORST * FACTOR_WIDTH;
                }

                // An unspecified height ranks 2, between a smaller height (3) and a larger one
                // (1).
                if (skinHeightDP <= 0) {
                    // skin-height没有指定
                    score += SCORE_MATCH_POSSIBLE * FACTOR_HEIGHT;
                } else {
                    if (skinHeightDP < screenHeight) {
                        score += SCORE_MATCH_DEFAULT * FACTOR_HEIGHT;
                    } else if (skinHeightDP == screenHeight) {
                        score += SCORE_MATCH_BEST * FACTOR_HEIGHT;
                    } else {
                        score += SCORE_MATCH_WORST * FACTOR_HEIGHT;
                    }
                }
            }
        } else {
            // 使用skin-smallest-width匹配
            short compareShort = screenWidth < screenHeight ? screenWidth : screenHeight;
            if (skinSmallWidth < compareShort) {
                // Subtracting the gap favors the closest smaller skin: on a 360x640 screen,
                // smallest width 320 scores 300000 - 40 + 3000 = 302960, and 340 scores 302980.
                score += SCORE_MATCH_DEFAULT * FACTOR_SMALLEST_WIDTH - (compareShort - skinSmallWidth);
            } else if (skinSmallWidth == compareShort) {
                score += SCORE_MATCH_BEST * FACTOR_SMALLEST_WIDTH;
            } else {
                score = SCORE_MATCH_NO;
            }
            if (score >= 0) {
                score += SCORE_MATCH_DEFAULT * FACTOR_HEIGHT;
            }
        }
        return score;
    }

}
