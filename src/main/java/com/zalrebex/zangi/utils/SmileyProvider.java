/*
 * Keeps two index-aligned tables, emoticon drawable ids and their text codes, so that position i
 * in smileyIcons goes with position i in smileyCodes. Both arrays hold 136 entries, indices 0 to
 * 135. getSmiley returns the two values at one position as a Pair, and getSmileyCount reports how
 * many positions exist, taken from the icon array. Both tables are private, are filled by field
 * initializers and are not changed by any method here, so results depend only on the position
 * passed in.
 */
package com.zalrebex.zangi.utils;

import androidx.core.util.Pair;

import com.pcglobalco.bingotelapp.R;

/**
 * Each instance builds its own copies of both arrays when it is constructed. Nothing is static, so
 * separate providers share no state and any one of them returns the same pairs for the same
 * position.
 */
public class SmileyProvider {
    /**
     * Drawable resource ids in display order. The blank lines only group entries visually and have
     * no effect on indexing. Because pairing is purely by position, inserting, removing or moving
     * an entry here without making the same change in smileyCodes shifts every later icon onto a
     * different code. Entries are boxed Integers, so getSmiley can place them in the Pair
     * directly.
     */
    private Integer[] smileyIcons = new Integer[]{
            R.drawable.smile_smile,
            R.drawable.sad_smile,
            R.drawable.wink2_smile,
            R.drawable.hand_like_smile,
            R.drawable.cheeky_smile,
            R.drawable.kissing_heart_smile,
            R.drawable.sun_smile,
            R.drawable.smile_blue_smile,
            R.drawable.slightly_smile,
            R.drawable.hahaha_smile,
            R.drawable.hehe_smile,
            R.drawable.happy_smile,
            R.drawable.happytear_smile,
            R.drawable.wink_smile,
            R.drawable.wink_blue_smile,
            R.drawable.yum_smile,
            R.drawable.angree_blue_smile,
            R.drawable.angree_blue_green_smile,
            R.drawable.cheky_wink_smile,
            R.drawable.cheky_wink_green_smile,
            R.drawable.smirk_smile,
            R.drawable.blush_smile,
            R.drawable.shy_smile,
            R.drawable.bigeye_smile,
            R.drawable.bigeye_pink_smile,
            R.drawable.stareye_smile,

            R.drawable.inlove_smile,
            R.drawable.bliss_smile,
            R.drawable.bliss_pink_smile,
            R.drawable.kiss_smile,
            R.drawable.angel_smile,
            R.drawable.girl_smile,
            R.drawable.whistle_smile,
            R.drawable.cowboy_smile,
            R.drawable.zorro_smile,
            R.drawable.dracula_smile,
            R.drawable.clown_smile,
            R.drawable.ninja_smile,
            R.drawable.ghost_smile,
            R.drawable.devil_smile,
            R.drawable.frozen_smile,

            R.drawable.smart_smile,
            R.drawable.cool_smile,
            R.drawable.money_smile,
            R.drawable.sleep_smile,
            R.drawable.evil_smile,
            R.drawable.laugh_smile,
            R.drawable.clawn_smile,
            R.drawable.cry_smile,
            R.drawable.cry_blue_smile,
            R.drawable.worried_smile,
            R.drawable.sob_smile,
            R.drawable.underblack_smile,
            R.drawable.surprised_smile,
            R.drawable.hendtrail_smile,
            R.drawable.fear_smile,

            R.drawable.boom_smile,
            R.drawable.boom_violet_smile,
            R.drawable.hmm_smile,
            R.drawable.grumpy_smile,
            R.drawable.wondering_smile,
            R.drawable.wondering_violet_smile,

            R.drawable.intro_smile,
            R.drawable.angree_smile,
            R.drawable.angre_sik_smile,
            R.drawable.dull_smile,
            R.drawable.speechless_smile,
            R.drawable.yawn_smile,

            R.drawable.sweat_smile,
            R.drawable.cant_talk_smile,
            R.drawable.dizziness_smile,
            R.drawable.puke_smile,

            R.drawable.hand_dislike_smile,
            R.drawable.hand_deal_smile,
            R.drawable.hand_ok_smile,
            R.drawable.hand_stop_smile,
            R.drawable.hand_victory_smile,
            R.drawable.hand_power_smile,
            R.drawable.kiss2_smile,
            R.drawable.heart_smile,
            R.drawable.broken_heart_smile,
            R.drawable.monkey_smile,
            R.drawable.monkey2_smile,
            R.drawable.monkey3_smile,
            R.drawable.alien_smile,
            R.drawable.dog_smile,
            R.drawable.cat_smile,
            R.drawable.snail_smile,
            R.drawable.bug_smile,
            R.drawable.moon_smile,
            R.drawable.rainbow_smile,
            R.drawable.rain_smile,
            R.drawable.earth_smile,
            R.drawable.football_smile,
            R.drawable.basketball_smile,
            R.drawable.ball_smile,
            R.drawable.together_smile,
            R.drawable.family_smile,
            R.drawable.hamburger_smile,
            R.drawable.pizza_smile,
            R.drawable.fries_smile,
            R.drawable.birthday_cake_smile,
            R.drawable.donut_smile,
            R.drawable.ice_cream_smile,
            R.drawable.ice_cream2_smile,
            R.drawable.cup_smile,
            R.drawable.cola_smile,
            R.drawable.juice_smile,
            R.drawable.martini_smile,
            R.drawable.wine_smile,
            R.drawable.bear_smile,
            R.drawable.beach_smile,
            R.drawable.cactus_smile,
            R.drawable.rose_smile,
            R.drawable.clover_smile,
            R.drawable.plant2_smile,
            R.drawable.flower_smile,
            R.drawable.apple_smile,
            R.drawable.pear_smile,
            R.drawable.cherry_smile,
            R.drawable.lemon_smile,
            R.drawable.wow_smile,
            R.drawable.question_smile,
            R.drawable.stop_smile,
            R.drawable.music_smile,
            R.drawable.bell_smile,
            R.drawable.drum_smile,
            R.drawable.guitar_smile,
            R.drawable.palette_smile,
            R.drawable.mail_smile,
            R.drawable.card_smile,
            R.drawable.lamp_smile,
            R.drawable.car2_smile,
            R.drawable.car_smile,
            R.drawable.bike_smile,
            R.drawable.shit_smile
    };

    /**
     * Text codes in the same order as smileyIcons, with the trailing numbers marking indices, for
     * example ";)" at 13 and the final entry at 135. A new smiley must be added at the same index
     * in both arrays, otherwise getSmileyCount and getSmiley stop describing matching pairs. Some
     * codes share characters, such as ";(" and ";|(", so any text matching built on this table
     * sees them as separate strings only by their exact content.
     */
    private String[] smileyCodes = new String[]{
            ":)",   //0
            ":(",   //1
            "(YUM)",//2
            "(LIKE)",//3
            ":P", //4
            "(GHOST)", //5
            "(SUNNY)", //6
            "(SMILE_BLUE)",//7
            "(SLIGHTLY_SMILE)", //8
            "(HAHA_SMILE)", //9
            "|D",//10
            ";|)",//11
            "(ROFI)", //12
            ";)", //13
            "(WINK_BLUE)",//14
            "(DP)", //15
            "(ANGRY_BLUE)", //16
            "(ANGREE_BLUE_GREEN)", //17
            ";P",
            "(CHECKY_WINK_GREEN)", //19
            "(SMIRK)", //20
            "(BLUSH)", //21
            ":$",
            "(WOW)",
            "(BIGEYE_PINK)", //24
            "(STAREYE)", //25

            "<3",
            "(KISSED)",
            "(BLISS_PINK)",
            "(KISS)",//29
            "O)",
            "(GIRL)",
            "(SING)",
            "(COWBOY)",
            "(ZORROZ)",
            "(CLAWN)",
            "(DRACULA)",
            "(NINJA)",
            "(GHOST_WHITE)",//38 
            "(DEVIL)",
            "(COLD)",

            "(NERD)", //41
            "B|", //42
            "$)",
            "(ZZZ)",
            "(EVIL)",

            ":D", //46
            "(CLOWN)",
            ":'(",
            "(CRY_BLUE)",
            ":S",
            "(TOOSAD)",
            ";|(",
            ":O", //53
            "(CHRP)", //54
            "(SCREAM)",
            "(BOOM)",
            "(BOOM_VIOLET)",

            ";(",
            "(GRUMPY)", //59
            "(HMM)", //60
            "(WONDERING_VIOLET)",

            "(HEADSET)",
            "(ANGRY)",
            "(ANGRY_SIK)", //64
            "(SAD)",
            ":|",
            "(YAWN)",

            "(SWEAT)", //68
            ":X",
            "(HYPNOS)",
            "(PUKE)",

            "(DISLIKE)",
            "(HANDSHAKE)",
            "(OK)",
            "(STOP)",
            "(V)"  ,
            "(POWER)" ,
            "(LIPS)" ,
            "(HEART)"   ,
            "(BHEART)"   ,
            "(NOSEE)"   ,
            "(NOLISTEN)"   ,
            "(NOTELL)"   , //83
            "(GRALIEN)"  , //84
            "(DOG)"       , //85
            "(CAT)"     , //86
            "(SNAIL)"    , //87
            "(BUG)"          ,
            "(MOON)"      ,
            "(RAINBOW)"    ,
            "(REIN)"    ,
            "(EARTH)"    ,
            "(FOOT_BALL)"        ,
            "(BASKET_BALL)"          ,
            "(BALL)"     ,//95
            "(TOGETHER)"      , //96
            "(FAMILY)"     , //97
            "(HAM)"   ,
            "(PIZZA)"   ,
            "(FRIES)"  ,
            "(CAKE)"         ,
            "(DONUT)" , //102
            "(ICE_CREAM)", //103 
            "(ICE_CR)"   ,
            "(COFFEE)"   ,
            "(COLA)"   ,
            "(JUICE)"   ,//107
            "(COCKTAIL)"         ,//108
            "(WINE)"    ,
            "(BEER)"     ,
            "(PALMA)"     ,
            "(CACTUS)"      , // 112
            "(ROSE)"      ,
            "(CLOVER)"    ,
            "(LEAF)"        ,
            "(FLOWER)"    ,//116
            "(APPLE)"  ,
            "(PEAR)",
            "(CHERRY)"     ,
            "(LEMON)",
            "(!)"          ,
            "<?"  ,
            "(OX)"       ,
            "(MUSIC)" ,
            "(BELL)" ,
            "(DRUM)"     ,
            "(GUITAR)" ,
            "(PALETTE)" , // 128
            "(LETER)"     ,
            "(CARDS)"   ,
            "(LAMP)"      ,
            "(CAR)"       ,
            "(VAN)"    ,
            "(BIKE)"    ,
            "(SHIT)"    //135
    };

    /**
     * Nothing is set up here; the field initializers have already filled both arrays before this
     * body runs.
     */
    public SmileyProvider() {

    }

    /**
     * Pairs the icon and the code at the same index; getSmiley(13) yields R.drawable.wink_smile
     * with ";)". The position must lie between 0 and getSmileyCount() - 1, since anything else
     * throws ArrayIndexOutOfBoundsException from the icon lookup, which is evaluated first. Each
     * call creates a new Pair.
     */
    public Pair<Integer, String> getSmiley(final int position) {
        return new Pair<Integer, String>(this.smileyIcons[position], this.smileyCodes[position]);
    }

    /**
     * Counts the icon array. smileyCodes has the same 136 entries, so this count bounds indexing
     * into both arrays, and callers can loop from 0 up to it to list every smiley.
     */
    public int getSmileyCount() {
        return this.smileyIcons.length;
    }
}
