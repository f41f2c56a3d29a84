/*
 * Shared building blocks for the dark screens: a rounded bordered card, a section title, a
 * single-line outlined input and a gradient primary button. darkFieldColors() gives LabeledField
 * and the dialog text fields the same theme colours, so changing it restyles both. Every colour
 * except the button's dark label and the brand pair comes from the theme module.
 */
package com.raldatro.mrproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldatro.mrproxy.ui.theme.accent
import com.raldatro.mrproxy.ui.theme.accent2
import com.raldatro.mrproxy.ui.theme.bgCard
import com.raldatro.mrproxy.ui.theme.bgCardHi
import com.raldatro.mrproxy.ui.theme.danger
import com.raldatro.mrproxy.ui.theme.stroke
import com.raldatro.mrproxy.ui.theme.textMain
import com.raldatro.mrproxy.ui.theme.textSub

// Logo 渐变用色（MrLogo 阴影）
val BrandBlue = Color(0xFF6F8EFF)
val BrandPurple = Color(0xFFC26BFF)

/** 毛玻璃卡片：圆角 20dp、细描边、内容纵向排列 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background so the fill follows the rounded corners. Padding comes
    // last so content sits inside the 1 dp border. The caller's modifier is applied first.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .clip(shape)
            .background(bgCard)
            .border(1.dp, stroke, shape)
            .padding(18.dp),
        content = content
    )
}

@Composable
fun SectionTitle(text: String) {
    // Shared heading style for the cards.
    Text(text, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/** Dark outlined-field colours, shared by LabeledField and the dialogs' text fields. */
@Composable
internal fun darkFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textMain,
    unfocusedTextColor = textMain,
    disabledTextColor = textSub,
    focusedLabelColor = accent,
    unfocusedLabelColor = textSub,
    focusedPlaceholderColor = textSub.copy(alpha = 0.6f),
    unfocusedPlaceholderColor = textSub.copy(alpha = 0.6f),
    focusedBorderColor = accent,
    unfocusedBorderColor = stroke,
    cursorColor = accent,
    errorBorderColor = danger,
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
)

/**
 * Always single-line and full-width. isPassword masks the text with dots, and keyboardType only
 * selects the soft keyboard layout.
 */
@Composable
fun LabeledField(
    label: String,
    value: String,
    placeholder: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder, fontSize = 13.sp) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = darkFieldColors(),
    )
}

/** 渐变主按钮；禁用时为暗色纯色，加载中在文字旁显示小转圈（文字保持可见） */
@Composable
fun GradientButton(
    text: String,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Clicks need enabled and not loading, but the colours follow enabled alone. So enabled = true
    // with loading = true keeps the gradient and dark text, shows the spinner, and ignores taps.
    val active = enabled && !loading
    val fg = if (enabled) Color(0xFF04140F) else textSub
    // The disabled look is a flat bgCardHi fill with textSub text.
    val bg = if (enabled) Modifier.background(Brush.horizontalGradient(listOf(accent, accent2)), shape)
    else Modifier.background(bgCardHi, shape)
    Box(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .then(bg)
            .clickable(enabled = active, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (loading) {
                // The spinner uses the text colour so it matches the label in both states.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = fg,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(10.dp))
            }
            Text(
                text,
                color = fg,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
