/*
 * Wraps platform calls that exist from API level 31: copying a Font, shaping text, reading a
 * glyph's font and filling a ContentInfo builder. shapeTextRun shapes one space with the given
 * paint as left-to-right text, and getFont reads the font of its first glyph. Used together, they
 * yield the font the paint resolves for that character.
 */
package de.zalrevan.pto.reminder

import android.content.ClipData
import android.graphics.Paint
import android.graphics.fonts.Font
import android.graphics.text.PositionedGlyphs
import android.graphics.text.TextRunShaper
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

internal object Api31Impl {
    fun createFontBuilder(font: Font) = Font.Builder(font)
    fun shapeTextRun(paint: Paint) = TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0f, 0f, false, paint)
    fun getFont(glyphs: PositionedGlyphs) = glyphs.getFont(0)
    fun setFlags(builder: ContentInfo.Builder, value: Int) {
        builder.setFlags(value)
    }
    fun createContentInfoBuilder(data: ClipData, source: Int) = ContentInfo.Builder(data, source)
    fun setLinkUri(builder: ContentInfo.Builder, linkUri: Uri?) {
        builder.setLinkUri(linkUri)
    }
    fun setExtras(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }
}
