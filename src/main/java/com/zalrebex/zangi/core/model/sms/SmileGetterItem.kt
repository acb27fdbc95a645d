/*
 * Turns smiley codes such as ":)" or "(heart)" in message text into images, either as HTML img
 * tags inside a plain string or as image spans laid over a SpannableStringBuilder. The companion's
 * init block fills a lowercase code-to-HTML map and compiles one case-insensitive pattern with an
 * alternative for every code. Both parse methods scan the text with that pattern, record each
 * match's range, and then resolve the matches from last to first through the map. The HTML path
 * also turns http and ftp URLs into anchors and newlines into <br/>. The span path feeds each img
 * tag back through Html.fromHtml, using a SmileGetterItem as the image getter, which loads the
 * drawable resource by name and sets its size.
 */
package com.zalrebex.zangi.core.model.sms

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.contact.cache.DimensionUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.Locale
import java.util.regex.Pattern

/**
 * Acts as the Html.ImageGetter for the img tags that the map produces. The tag's src is a drawable
 * resource name, and isFromHistoryPage selects which of the two sizes the image gets.
 */
class SmileGetterItem(private val resources: Resources?, private val isFromHistoryPage: Boolean) :
    Html.ImageGetter {

    /**
     * Looks up the resource id for name as a "drawable" in the package returned by
     * ZangiWrapper.getUrlByType for UrlType.BASE_PACKAGE. It then loads that drawable and gives it
     * square bounds.
     */
    override fun getDrawable(name: String): Drawable? {
        var drawable: Drawable? = null
        // With no Resources nothing can be loaded, so null is returned and the safe-call setBounds
        // calls below do nothing.
        if (resources != null) {
            drawable = resources.getDrawable(
                resources.getIdentifier(
                    name,
                    "drawable",
                    ZangiWrapper.getUrlByType(UrlType.BASE_PACKAGE.ordinal)
                )
            )
        }
        // ImageSpan draws the drawable within its bounds, so the size must be set here. History
        // pages get the 22dp square and every other caller gets the 28dp square.
        if (this.isFromHistoryPage) {
            drawable?.setBounds(0, 0, smallSize, smallSize)
        } else {
            drawable?.setBounds(0, 0, largeSize, largeSize)

        }
        return drawable
    }

    companion object {
        /**
         * Both sizes are converted from dp to pixels once, when the companion object is first
         * initialized.
         */
        private val largeSize = DimensionUtils.dpToPx(28)
        private val smallSize = DimensionUtils.dpToPx(22)

        /**
         * Keys are the lowercase form of the text that the pattern matches, because lookups
         * lowercase the match before reading the map. The values are HTML fragments. The URL entry
         * is keyed by its own regex source, and linkFor reads it from there.
         */
        private var emojis1: MutableMap<String, String> = HashMap()
        /**
         * Declared without a value. The init block at the bottom of the companion assigns it after
         * the map is filled, so both exist before any method can run.
         */
        private var emojiPattern1: Pattern

        /**
         * Builds an HTML form of s and appends it to resultString. Each matched code is replaced
         * by its mapped fragment, and a URL is replaced by an anchor. The method returns true if
         * the pattern matched anything, including a bare newline. A null s appends nothing and
         * returns false.
         */
        fun parseEmojisResult(s: String?, resultString: StringBuilder): Boolean {
            var s = s
            if (s == null) {
                return false
            }
            // Every match is collected first and replaced afterwards, because replacing during
            // find() would shift the text that the matcher is still scanning.
            val list = ArrayList<MySimpleMatch>()
            // Replacements are applied to this copy, while the matcher keeps reading the unchanged
            // s.
            val sbs = StringBuffer(s)
            var emFounded = false
            val m = emojiPattern1.matcher(s)
            while (m.find()) {
                val group = m.group()
                // Several alternatives accept an optional trailing space, for example ":p ?".
                // Trimming that space makes the stored range and the lookup key cover only the
                // code: ":p " found at 4 is stored as start 4, end 6, match ":p". The space stays
                // in the output.
                if (group.isNotEmpty()) {
                    list.add(MySimpleMatch(m.start(), m.start() + group.trimEnd(' ').length, group.trimEnd(' ')))
                    if (!emFounded) emFounded = true
                }
            }

            // replace from the end so the offsets of earlier matches stay valid
            run {
                var i = list.size - 1
                while (i >= 0) {
                    val match = list[i]
                    // The lowercase lookup lets "B|" find the "b|" entry. A match with no map
                    // entry goes to linkFor. When linkFor also returns null, the matched text
                    // stays unchanged.
                    val r1 = emojis1[match.match.lowercase(Locale.getDefault())]
                        ?: linkFor(match.match)
                    if (r1 != null) {
                        sbs.replace(match.start, match.end, r1)
                    }
                    i--
                }
            }
            s = sbs.toString()
            resultString.append(s)
            return emFounded
        }

        /**
         * Appends s to resultString unchanged and lays a CenteredImageSpan over each code that
         * maps to an img tag. Match offsets are measured in s, so they line up with resultString
         * only when resultString was empty before the append. The return value follows the same
         * rule as the string version. A null s returns false and appends nothing.
         */
        fun parseEmojisResult(
            s: String?,
            resultString: SpannableStringBuilder,
            ress: Resources
        ): Boolean {
            var s = s
            if (s == null) {
                return false
            }
            val list = ArrayList<MySimpleMatch>()
            var emFounded = false
            resultString.append(s)
            val m = emojiPattern1.matcher(s)
            while (m.find()) {
                // Empty matches are skipped, so they neither count as found nor get a range.
                if (m.group().isNullOrEmpty()) continue
                if (!emFounded) emFounded = true
                val gr = m.group()
                list.add(MySimpleMatch(m.start(), m.start() + gr.trimEnd(' ').length, gr.trimEnd(' ')))
            }

            // No text is replaced here, so the spans stay at the offsets recorded from s whatever
            // the order.
            var i: Int = list.size - 1
            while (i >= 0) {
                val match: MySimpleMatch = list[i]
                // Unlike the string version, this path has no linkFor fallback. URLs therefore get
                // no span. The newline entry maps to "<br/>", which gives no ImageSpan, so it also
                // gets no span.
                val r1 = emojis1[match.match.lowercase(Locale.getDefault())]
                if (r1 != null) {
                    // Parsing the tag makes Html call getDrawable on a new SmileGetterItem with
                    // isFromHistoryPage false. The drawable loaded this way therefore always gets
                    // the 28dp bounds.
                    val p: Spanned =
                        Html.fromHtml(r1, SmileGetterItem(ress, false), null)
                    // The parsed Spanned is shorter than the tag text, but getSpans accepts an end
                    // past the text, so asking up to r1.length still covers the whole result.
                    val images =
                        p.getSpans(0, r1.length, ImageSpan::class.java)
                    if (images.isNotEmpty()) {
                        val image = images[0]
                        val drawable = image.drawable
                        // Only the first ImageSpan is used. Its drawable is wrapped together with
                        // the trimmed code text.
                        val response = CenteredImageSpan(drawable, match.match)
                        // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at
                        // either edge of the code.
                        resultString.setSpan(response, match.start, match.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                i--
            }
            return emFounded
        }

        private fun linkFor(text: String): String? {
            val key = "(?:ht|f)tp://\\S+(?<![!.?])"
            val m = Pattern.compile(key, Pattern.CASE_INSENSITIVE).matcher(text)
            // matches() requires the entire text to be the URL. The map entry is always present,
            // because init stores it before any call can happen.
            return if (m.matches()) m.replaceAll(emojis1[key]!!) else null
        }

        /**
         * Returns the length of a match that ends exactly at the end of str, or 0 if there is
         * none. The optional trailing space is not trimmed here: "hi :p " gives 3, while "hi :)"
         * gives 2. Matches are found left to right without overlap.
         */
        fun getLastSmileLength(str: String): Int {
            val pattern = emojiPattern1
            val s: CharSequence = str
            val m = pattern.matcher(s)
            while (m.find()) {
                // find() never moves backwards, so the first match that reaches the end is the
                // only one that can.
                if (m.end() == str.length) return m.end() - m.start()
            }
            return 0
        }

        /**
         * Returns the HTML form of message, or the very same message when the pattern matched
         * nothing.
         */
        fun parseEmojis(message: String): String {
            val msg = StringBuilder()
            return if (parseEmojisResult(message, msg)) {
                msg.toString()
            } else message
        }

        /**
         * Rewrites the conversation's message text in place into its HTML smiley form and returns
         * the same object. A null conversation, or one with no message, is returned untouched.
         */
        fun parseEmojiForConv(conversation: Conversation?): Conversation? {
            val msg: String? = conversation?.zangiMessages?.msg
            if (msg == null || conversation == null) return conversation
            // Only an explicit hasSmile of 0 skips parsing. When the info object or the flag is
            // null, the comparison is false and the message is still parsed.
            if (conversation.zangiMessages?.zangiMessageInfo?.hasSmile == 0) return conversation
            val zangiMessages2 = conversation.zangiMessages
            if (zangiMessages2 != null) {
                zangiMessages2.msg = parseEmojis(conversation.zangiMessages?.msg!!)
            }
            return conversation
        }

        /**
         * Replaces every ImageSpan in smsg with a CenteredImageSpan over the same range. The range
         * scanned runs from 0 to sb's length, not smsg's. smsg must be a SpannableStringBuilder,
         * and every span must have a non-null source; otherwise the cast or the !! throws.
         */
        fun setCentredSpan(sb: StringBuilder, smsg: Spanned) {
            val last = sb.length
            // getSpans returns an array, so removing spans from smsg inside the loop does not
            // disturb the iteration.
            val images =
                smsg.getSpans(0, last, ImageSpan::class.java)
            for (span in images) {
                val drawable = span.drawable
                val subjectValueShare = span.source
                val mSpan = CenteredImageSpan(drawable, subjectValueShare!!)
                val sSpan = smsg as SpannableStringBuilder
                val spanStart = sSpan.getSpanStart(span)
                val spanEnd = sSpan.getSpanEnd(span)
                // The new span is set before the old one is removed, and it takes the old span's
                // start and end. INCLUSIVE_EXCLUSIVE lets text typed at the start of the span join
                // it.
                sSpan.setSpan(mSpan, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                sSpan.removeSpan(span)
            }
        }

        /**
         * Companion initializers run in the order they are written. This means the sizes and the
         * empty map exist before this block fills the map and assigns the pattern.
         */
        init {
            // Every code listed in the pattern needs an entry here under its lowercase text, or a
            // match for it is left as it is. Entries written twice simply overwrite the same key.
            emojis1["(!)"] = "<img src=\"wow_smile\"\\>"
            emojis1["(devil)"] = "<img src=\"devil_smile\"\\>"
            emojis1["(shit)"] = "<img src=\"shit_smile\"\\>"
            emojis1["(bug)"] = "<img src=\"bug_smile\"\\>"
            emojis1["(alien)"] = "<img src=\"alien2_smile\"\\>"
            emojis1["(cards)"] = "<img src=\"card_smile\"\\>"
            emojis1["(bike)"] = "<img src=\"bike_smile\"\\>"
            emojis1["(car)"] = "<img src=\"car2_smile\"\\>"
            emojis1["(van)"] = "<img src=\"car_smile\"\\>"
            emojis1["(cocktail)"] = "<img src=\"martini_smile\"\\>"
            emojis1["(ice_cream)"] = "<img src=\"ice_cream_smile\"\\>"
            emojis1["(wine)"] = "<img src=\"wine_smile\"\\>"
            emojis1["(rainbow)"] = "<img src=\"rainbow_smile\"\\>"
            emojis1["(earth)"] = "<img src=\"earth_smile\"\\>"
            emojis1["(cloudy)"] = "<img src=\"sun_cloud_smile\"\\>"
            emojis1["(sunny)"] = "<img src=\"sun_smile\"\\>"
            emojis1["(cactus)"] = "<img src=\"cactus_smile\"\\>"
            emojis1["(palma)"] = "<img src=\"beach_smile\"\\>"
            emojis1["(clover)"] = "<img src=\"clover_smile\"\\>"
            emojis1["(leaf)"] = "<img src=\"plant2_smile\"\\>"
            emojis1["(flower)"] = "<img src=\"flower_smile\"\\>"
            emojis1["(rose)"] = "<img src=\"rose_smile\"\\>"
            emojis1["(pizza)"] = "<img src=\"pizza_smile\"\\>"
            emojis1["(fries)"] = "<img src=\"fries_smile\"\\>"
            emojis1["(cake)"] = "<img src=\"birthday_cake_smile\"\\>"
            emojis1["(cherry)"] = "<img src=\"cherry_smile\"\\>"
            emojis1["(apple)"] = "<img src=\"apple_smile\"\\>"
            emojis1["(gralien)"] = "<img src=\"alien_smile\"\\>"
            emojis1["(ball)"] = "<img src=\"ball_smile\"\\>"
            emojis1["(dog)"] = "<img src=\"dog_smile\"\\>"
            emojis1["(cat)"] = "<img src=\"cat_smile\"\\>"
            emojis1["(nolisten)"] = "<img src=\"monkey2_smile\"\\>"
            emojis1["(notell)"] = "<img src=\"monkey3_smile\"\\>"
            emojis1["(nosee)"] = "<img src=\"monkey_smile\"\\>"
            emojis1["(together)"] = "<img src=\"together_smile\"\\>"
            emojis1["(family)"] = "<img src=\"family_smile\"\\>"
            emojis1["(beer)"] = "<img src=\"bear_smile\"\\>"
            emojis1["(music)"] = "<img src=\"music_smile\"\\>"
            emojis1["(snail)"] = "<img src=\"snail_smile\"\\>"
            emojis1["(ham)"] = "<img src=\"hamburger_smile\"\\>"
            emojis1["(ox)"] = "<img src=\"stop_smile\"\\>"
            emojis1["(rein)"] = "<img src=\"rain_smile\"\\>"
            emojis1["(lamp)"] = "<img src=\"lamp_smile\"\\>"
            emojis1["(leter)"] = "<img src=\"mail_smile\"\\>"
            emojis1["(coffee)"] = "<img src=\"cup_smile\"\\>"
            emojis1["(cola)"] = "<img src=\"cola_smile\"\\>"
            emojis1["(juice)"] = "<img src=\"juice_smile\"\\>"
            emojis1["(phone)"] = "<img src=\"mobile_smile\"\\>"
            emojis1["(lips)"] = "<img src=\"kiss2_smile\"\\>"
            emojis1["(bheart)"] = "<img src=\"broken_heart_smile\"\\>"
            emojis1["(heart)"] = "<img src=\"heart_smile\"\\>"
            emojis1["(power)"] = "<img src=\"hand_power_smile\"\\>"
            emojis1["(v)"] = "<img src=\"hand_victory_smile\"\\>"
            emojis1["(stop)"] = "<img src=\"hand_stop_smile\"\\>"
            emojis1["(ok)"] = "<img src=\"hand_ok_smile\"\\>"
            emojis1["(handshake)"] = "<img src=\"hand_deal_smile\"\\>"
            emojis1["(like)"] = "<img src=\"hand_like_smile\"\\>"
            emojis1["(dislike)"] = "<img src=\"hand_dislike_smile\"\\>"
            emojis1["(ghost_white)"] = "<img src=\"ghost_smile\"\\>"
            emojis1["(cold)"] = "<img src=\"frozen_smile\"\\>"
            emojis1["(angry_blue)"] = "<img src=\"angree_blue_smile\"\\>"
            emojis1["(boom)"] = "<img src=\"boom_smile\"\\>"
            emojis1["(angry_sik)"] = "<img src=\"angre_sik_smile\"\\>"
            emojis1["(puke)"] = "<img src=\"puke_smile\"\\>"
            emojis1["(ninja)"] = "<img src=\"ninja_smile\"\\>"
            emojis1["(angry)"] = "<img src=\"angree_smile\"\\>"
            emojis1["(stareye)"] = "<img src=\"stareye_smile\"\\>"
            emojis1["(clown)"] = "<img src=\"clawn_smile\"\\>"
            emojis1["(wow)"] = "<img src=\"bigeye_smile\"\\>"
            emojis1["(headset)"] = "<img src=\"intro_smile\"\\>"
            emojis1["(kissed)"] = "<img src=\"bliss_smile\"\\>"
            emojis1["(hypnos)"] = "<img src=\"dizziness_smile\"\\>"
            emojis1["(nerd)"] = "<img src=\"smart_smile\"\\>"
            emojis1["(sweat)"] = "<img src=\"sweat_smile\"\\>"
            emojis1["(sweat)"] = "<img src=\"sweat_smile\"\\>"
            emojis1["(chrp)"] = "<img src=\"hendtrail_smile\"\\>"
            emojis1["(sing)"] = "<img src=\"whistle_smile\"\\>"
            emojis1["(yawn)"] = "<img src=\"yawn_smile\"\\>"
            emojis1["(kiss)"] = "<img src=\"kiss_smile\"\\>"
            emojis1["(zzz)"] = "<img src=\"sleep_smile\"\\>"
            emojis1["(scream)"] = "<img src=\"fear_smile\"\\>"
            emojis1["(evil)"] = "<img src=\"evil_smile\"\\>"
            emojis1["(hmm)"] = "<img src=\"wondering_smile\"\\>"
            emojis1["(toosad)"] = "<img src=\"sob_smile\"\\>"
            emojis1["(sad)"] = "<img src=\"dull_smile\"\\>"
            emojis1["(yum)"] = "<img src=\"wink2_smile\"\\>"
            emojis1["(rolf)"] = "<img src=\"happytear_smile\"\\>"
            emojis1["(rofi)"] = "<img src=\"happytear_smile\"\\>"
            emojis1["(smile)"] = "<img src=\"hahaha_smile\"\\>"
            emojis1["(angree_blue_green)"] = "<img src=\"angree_blue_green_smile\"\\>"
            emojis1["(bigeye_pink)"] = "<img src=\"bigeye_pink_smile\"\\>"
            emojis1["(bliss_pink)"] = "<img src=\"bliss_pink_smile\"\\>"
            emojis1["(blush)"] = "<img src=\"blush_smile\"\\>"
            emojis1["(boom_violet)"] = "<img src=\"boom_violet_smile\"\\>"
            emojis1["(checky_wink_green)"] = "<img src=\"cheky_wink_green_smile\"\\>"
            emojis1["(clawn)"] = "<img src=\"dracula_smile\"\\>"
            emojis1["(cowboy)"] = "<img src=\"cowboy_smile\"\\>"
            emojis1["(cry_blue)"] = "<img src=\"cry_blue_smile\"\\>"
            emojis1["(dracula)"] = "<img src=\"clown_smile\"\\>"
            emojis1["(girl)"] = "<img src=\"girl_smile\"\\>"
            emojis1["(grumpy)"] = "<img src=\"grumpy_smile\"\\>"
            emojis1["(ghost)"] = "<img src=\"kissing_heart_smile\"\\>"
            emojis1["(slightly_smile)"] = "<img src=\"slightly_smile\"\\>"
            emojis1["(smile_blue)"] = "<img src=\"smile_blue_smile\"\\>"
            emojis1["(smirk)"] = "<img src=\"smirk_smile\"\\>"
            emojis1["(wink_blue)"] = "<img src=\"wink_blue_smile\"\\>"
            emojis1["(wondering_violet)"] = "<img src=\"wondering_violet_smile\"\\>"
            emojis1["(dp)"] = "<img src=\"yum_smile\"\\>"
            emojis1["(haha_smile)"] = "<img src=\"hahaha_smile\"\\>"
            emojis1["(moon)"] = "<img src=\"moon_smile\"\\>"
            emojis1["(foot_ball)"] = "<img src=\"football_smile\"\\>"
            emojis1["(basket_ball)"] = "<img src=\"basketball_smile\"\\>"
            emojis1["(donut)"] = "<img src=\"donut_smile\"\\>"
            emojis1["(ice_cr)"] = "<img src=\"ice_cream2_smile\"\\>"
            emojis1["(zorroz)"] = "<img src=\"zorro_smile\"\\>"
            emojis1["(bell)"] = "<img src=\"bell_smile\"\\>"
            emojis1["(drum)"] = "<img src=\"drum_smile\"\\>"
            emojis1["(guitar)"] = "<img src=\"guitar_smile\"\\>"
            emojis1["(palette)"] = "<img src=\"palette_smile\"\\>"
            emojis1["(pear)"] = "<img src=\"pear_smile\"\\>"
            emojis1["(lemon)"] = "<img src=\"lemon_smile\"\\>"
            emojis1["|D"] = "<img src=\"hehe_smile\"\\>"
            emojis1[";|("] = "<img src=\"underblack_smile\"\\>"
            emojis1["<?"] = "<img src=\"question_smile\"\\>"
            emojis1["o)"] = "<img src=\"angel_smile\"\\>"
            emojis1["|d"] = "<img src=\"hehe_smile\"\\>"
            emojis1["<3"] = "<img src=\"inlove_smile\"\\>"
            emojis1["$)"] = "<img src=\"money_smile\"\\>"
            emojis1["b|"] = "<img src=\"cool_smile\"\\>"
            emojis1[";|)"] = "<img src=\"happy_smile\"\\>"
            emojis1[";)"] = "<img src=\"wink_smile\"\\>"
            emojis1[";p"] = "<img src=\"cheky_wink_smile\"\\>"
            emojis1[";("] = "<img src=\"hmm_smile\"\\>"
            // A matched newline becomes a line break in the HTML output.
            emojis1["\n"] = "<br/>"
            // The key is the regex source itself, not a literal code, and linkFor depends on that.
            // The value is the replacement template for Matcher.replaceAll, where $0 is the whole
            // matched URL.
            emojis1["(?:ht|f)tp://\\S+(?<![!.?])"] = "<a href=\"$0\">\$0</a>"
            emojis1["\\#\\[freeminutes\\]\\*"] = "<a href=\"minutes\">GET MORE</a>"
            emojis1[":p"] = "<img src=\"cheeky_smile\"\\>"
            emojis1[":d"] = "<img src=\"laugh_smile\"\\>"
            emojis1[":x"] = "<img src=\"cant_talk_smile\"\\>"
            emojis1[":o"] = "<img src=\"surprised_smile\"\\>"
            emojis1[":)"] = "<img src=\"smile_smile\"\\>"
            emojis1[":$"] = "<img src=\"shy_smile\"\\>"
            emojis1[":("] = "<img src=\"sad_smile\"\\>"
            emojis1[":s"] = "<img src=\"worried_smile\"\\>"
            emojis1[":'("] = "<img src=\"cry_smile\"\\>"
            emojis1[":|"] = "<img src=\"speechless_smile\"\\>"
            // Because of CASE_INSENSITIVE, "(HEART)" or ":P" also match, and the lowercase lookup
            // then finds their entries. Alternatives are tried in the order written. For example,
            // "(\\|D ?)" comes before "(\\|d)", so "|d " is taken by the first one together with
            // its space. The URL alternative has no capturing group and relies on linkFor instead
            // of a map key.
            emojiPattern1 = Pattern.compile(
                "(\\(!\\))|"
                        + "(\\(devil\\))|(\\(shit\\))|(\\(bug\\))|(\\(alien\\))|(\\(cards\\))|(\\(bike\\))|(\\(car\\))|(\\(van\\))|"
                        + "(\\(cocktail\\))|(\\(ice_cream\\))|(\\(wine\\))|(\\(rainbow\\))|(\\(earth\\))|(\\(cloudy\\))|(\\(sunny\\))|(\\(cactus\\))|(\\(palma\\))|"
                        + "(\\(clover\\))|(\\(leaf\\))|(\\(flower\\))|(\\(rose\\))|(\\(pizza\\))|(\\(fries\\))|(\\(cake\\))|(\\(cherry\\))|(\\(apple\\))|"
                        + "(\\(gralien\\))|(\\(ball\\))|(\\(dog\\))|(\\(cat\\))|(\\(nolisten\\))|(\\(notell\\))|(\\(nosee\\))|(\\(together\\))|(\\(family\\))|"
                        + "(\\(beer\\))|(\\(music\\))|(\\(snail\\))|(\\(ham\\))|(\\(ox\\))|(\\(rein\\))|(\\(lamp\\))|(\\(leter\\))|(\\(coffee\\))|"
                        + "(\\(cola\\))|(\\(juice\\))|(\\(phone\\))|(\\(lips\\))|(\\(bheart\\))|(\\(heart\\))|(\\(power\\))|(\\(v\\))|(\\(stop\\))|"
                        + "(\\(ok\\))|(\\(handshake\\))|(\\(like\\))|(\\(dislike\\))|(\\(ghost_white\\))|(\\(cold\\))|(\\(angry_blue\\))|(\\(boom\\))|"
                        + "(\\(angry_sik\\))|(\\(puke\\))|(\\(ninja\\))|(\\(angry\\))|(\\(stareye\\))|(\\(clown\\))|(\\(wow\\))|(\\(headset\\))|"
                        + "(\\(kissed\\))|(\\(hypnos\\))|(\\(nerd\\))|(\\(sweat\\))|(\\(sweat\\))|(\\(chrp\\))|(\\(sing\\))|(\\(yawn\\))|(\\(kiss\\))|"
                        + "(\\(zzz\\))|(\\(scream\\))|(\\(evil\\))|(\\(hmm\\))|(\\(toosad\\))|(\\(sad\\))|(\\(dp\\))|(\\(rolf\\))|(\\(rofi\\))|"
                        + "(\\(smile\\))|(\\(angree_blue_green\\))|(\\(bigeye_pink\\))|(\\(bliss_pink\\))|(\\(blush\\))|(\\(boom_violet\\))|"
                        + "(\\(checky_wink_green\\))|(\\(clawn\\))|(\\(cowboy\\))|(\\(cry_blue\\))|(\\(dracula\\))|(\\(girl\\))|(\\(grumpy\\))|"
                        + "(\\(ghost\\))|(\\(slightly_smile\\))|(\\(smile_blue\\))|(\\(smirk\\))|(\\(wink_blue\\))|(\\(wondering_violet\\))|"
                        + "(\\(yum\\))|(\\(zorroz\\))|(\\(haha_smile\\))|(\\(moon\\))|(\\(foot_ball\\))|(\\(basket_ball\\))|(\\(donut\\))|"
                        + "(\\(ice_cr\\))|(\\(bell\\))|(\\(drum\\))|(\\(guitar\\))|(\\(palette\\))|(\\(pear\\))|(\\(lemon\\))|" +

                        "(\\|D ?)|" + "(;\\|\\()|" + "(\\<\\?)|" + "(o\\))|" + "(\\|d)|" + "(\\<3)|" +

                        "(\\$\\))|" + "(B\\|)|" + "(b\\|)|" + "(;\\|\\))|" + "(;\\))|" + "(;p ?)|" + "(;\\()|" +

                        "(\n)|" + "(?:ht|f)tp://\\S+(?<![!.?])|" + "(\\#\\[freeminutes\\]\\*)|" +

                        "(:p ?)|" + "(:d ?)|" + "(:x ?)|" + "(:o ?)|" + "(:\\))|" + "(:\\$)|" + "(:\\()|" + "(:s ?)|" + "(:'\\()|" + "(:\\|)",
                Pattern.CASE_INSENSITIVE
            )
        }
    }
}
