/*
 * Draws a pill-shaped bottom navigation bar with one tab per entry in BottomTabs, in list order.
 * The caller owns the selection: MrBottomBar highlights the tab whose position equals current and
 * reports taps through onSelect with that position, leaving the state change to the caller. Icon
 * and text colours animate between accent and textSub as the selection moves.
 */
package com.raldatro.mrproxy.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raldatro.mrproxy.ui.theme.accent
import com.raldatro.mrproxy.ui.theme.bgCard
import com.raldatro.mrproxy.ui.theme.stroke
import com.raldatro.mrproxy.ui.theme.textSub

/**
 * Each label's position is the index passed to onSelect and compared with current; the icon choice
 * below relies on the same positions, so reordering or adding entries means updating that when
 * block.
 */
val BottomTabs = listOf("主页", "穿透", "用户")

/** Rounded bottom navigation bar: home / tunnel / user. */
@Composable
fun MrBottomBar(current: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    // Clip and border share a 31dp radius, half of the 62dp height, so both ends are fully round.
    Row(modifier.fillMaxWidth().padding(horizontal = 22.dp).height(62.dp).clip(RoundedCornerShape(31.dp))
        .background(bgCard).border(1.dp, stroke, RoundedCornerShape(31.dp)).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        // A current outside 0..2, such as -1, leaves every tab unselected.
        BottomTabs.forEachIndexed { i, label ->
            val selected = i == current
            val tint by animateColorAsState(if (selected) accent else textSub, label = "tint$i")
            // The null indication on the clickable below turns off the ripple, so the colour
            // animation is the only tap feedback.
            Row(Modifier.clip(RoundedCornerShape(24.dp))
                .clickable(remember { MutableInteractionSource() }, null) { onSelect(i) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Any index past 1 falls to the person icon, so a fourth label would reuse it.
                val icon = when (i) {
                    0 -> Icons.Rounded.Home
                    1 -> Icons.Rounded.Router
                    else -> Icons.Rounded.Person
                }
                // The label also serves as the icon's accessibility description.
                Icon(icon, label, tint = tint, modifier = Modifier.size(19.dp))
                Spacer(Modifier.width(6.dp))
                Text(label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, color = tint)
            }
        }
    }
}
