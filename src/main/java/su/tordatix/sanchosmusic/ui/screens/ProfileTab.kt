/*
 * Renders the profile tab: an account plate, buttons to connect and open the Tordatix account,
 * three statistics pills and a logout button. ProfileTab holds no state of its own; it reads the
 * user and the optional stats it is given and passes every tap to the caller's callbacks.
 * AccountPlate works out a display name and a subtitle from the user's Tordatix data, and StatPill
 * draws one labelled number. When stats is null, every pill shows zero.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import su.tordatix.sanchosmusic.data.StatsDto
import su.tordatix.sanchosmusic.data.UserDto
import su.tordatix.sanchosmusic.ui.components.GlassCard
import su.tordatix.sanchosmusic.ui.theme.ice as Ice
import su.tordatix.sanchosmusic.ui.theme.neon as Neon

@Composable
fun ProfileTab(
	user: UserDto,
	stats: StatsDto?,
	onLogout: () -> Unit,
	onConnectTordatix: () -> Unit,
	onOpenTordatixAccount: () -> Unit,
) {
	// A single item holds the whole column, so everything scrolls together as one block when it is
	// taller than the screen.
	LazyColumn(
		modifier = Modifier.fillMaxSize(),
		contentPadding = PaddingValues(24.dp),
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		item {
			Column(horizontalAlignment = Alignment.CenterHorizontally) {
				// The plate and the outlined button below both call onOpenTordatixAccount, so
				// either opens the same screen.
				AccountPlate(
					user = user,
					onClick = onOpenTordatixAccount,
				)

				Spacer(Modifier.height(18.dp))
				Button(
					onClick = onConnectTordatix,
					modifier = Modifier.fillMaxWidth(),
				) {
					Icon(Icons.Rounded.Link, contentDescription = null)
					Spacer(Modifier.size(8.dp))
					// Only an explicit linked == true switches the label to reconnect. A null
					// tordatix object or a false or null flag shows the connect wording.
					Text(if (user.tordatix?.linked == true) "Переподключить Tordatix" else "Подключить Tordatix")
				}

				Spacer(Modifier.height(12.dp))
				OutlinedButton(
					onClick = onOpenTordatixAccount,
					modifier = Modifier.fillMaxWidth(),
				) {
					Icon(Icons.Rounded.OpenInNew, contentDescription = null)
					Spacer(Modifier.size(8.dp))
					Text("Аккаунт Tordatix")
				}

				Spacer(Modifier.height(26.dp))
				Row {
					// Each pill gets an equal weight, so the three share the row width evenly; a
					// missing stats object or field falls back to 0.
					StatPill("треков", (stats?.tracks ?: 0).toString(), Modifier.weight(1f))
					Spacer(Modifier.width(8.dp))
					StatPill("альбомов", (stats?.albums ?: 0).toString(), Modifier.weight(1f))
					Spacer(Modifier.width(8.dp))
					// Integer division turns the duration into whole hours and drops the
					// remainder, for example 7199 gives 1 and 3599 gives 0.
					StatPill("ч музыки", ((stats?.tracksDuration ?: 0) / 3600).toString(), Modifier.weight(1f))
				}

				// This spacer and the next one stack, leaving a 46dp gap above the logout button.
				Spacer(Modifier.height(28.dp))

				Spacer(Modifier.height(18.dp))
				TextButton(onClick = onLogout) { Text("Выйти") }
			}
		}
	}
}

@Composable
private fun AccountPlate(
	user: UserDto,
	onClick: () -> Unit,
) {
	// The name falls back in order: the Tordatix username if it is not blank, then the local
	// username, then an empty string. For example, a Tordatix username of "  " shows the local
	// username instead.
	val displayName = user.tordatix?.username?.takeIf { it.isNotBlank() } ?: user.username ?: ""
	// The Tordatix subtitle also shows when only tordatixId is set and the link flag is not true. In
	// that case displayName may be the local username shown under the "@" handle.
	val showTordatix = user.tordatix?.linked == true || !user.tordatixId.isNullOrBlank()
	GlassCard(
		modifier = Modifier
			.fillMaxWidth()
			.clickable(onClick = onClick),
	) {
		Row(verticalAlignment = Alignment.CenterVertically) {
			Box(
				modifier = Modifier
					.size(72.dp)
					.background(Color(0xFF282828), CircleShape),
				contentAlignment = Alignment.Center,
			) {
				// The avatar shows the first character in upper case, so "sancho" becomes "S"; an
				// empty name leaves the circle blank.
				Text(
					text = displayName.take(1).uppercase(),
					style = MaterialTheme.typography.headlineLarge,
					color = Ice,
					fontWeight = FontWeight.Black,
				)
			}
			Spacer(Modifier.width(16.dp))
			// The weight gives the text column all the width left over, so the trailing icon stays
			// visible, and a long name is cut to one line with an ellipsis.
			Column(Modifier.weight(1f)) {
				Text(
					text = displayName,
					style = MaterialTheme.typography.headlineSmall,
					color = Ice,
					fontWeight = FontWeight.Black,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
				// The handle repeats displayName, so it may show the local name when the Tordatix
				// username is blank.
				Text(
					text = if (showTordatix) "Tordatix ID: @${displayName}" else "Локальный Music-аккаунт",
					color = Ice.copy(alpha = .66f),
				)
			}
			Icon(Icons.Rounded.OpenInNew, contentDescription = null, tint = Neon)
		}
	}
}

/**
 * Draws the value above the label on a dark rounded surface. The caller's modifier is applied to
 * the outer Surface, which is how ProfileTab gives each pill its row weight.
 */
@Composable
private fun StatPill(
	label: String,
	value: String,
	modifier: Modifier = Modifier,
) {
	Surface(
		modifier = modifier,
		color = Color(0xFF181818),
		shape = RoundedCornerShape(8.dp),
	) {
		Column(
			modifier = Modifier.padding(12.dp),
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			Text(value, color = Neon, fontWeight = FontWeight.Black)
			Text(label, color = Ice.copy(alpha = .62f), style = MaterialTheme.typography.bodySmall)
		}
	}
}
