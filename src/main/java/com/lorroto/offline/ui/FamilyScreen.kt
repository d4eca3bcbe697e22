/*
 * Shows the family passes saved through HospitalViewModel and lets the user add or remove them.
 * Two remembered flags steer the screen: `adding` swaps the whole list for ImportScreen, and
 * `confirmRemove` holds the pass awaiting a removal dialog. PassCard draws one pass and shows a
 * detail row only for fields that are not null. ImportScreen sends pasted text to importPasses in
 * a coroutine, or adds the model's specimen family directly, then calls onDone to return to the
 * list.
 */
package com.lorroto.offline.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorroto.offline.HospitalViewModel
import com.lorroto.offline.data.Pass
import kotlinx.coroutines.launch

@Composable
fun FamilyScreen(model: HospitalViewModel, modifier: Modifier = Modifier) {
    val colors = LocalSaath.current
    // The list recomposes whenever the model's passes change, so adds and removals show without
    // any manual refresh.
    val passes by model.passes.collectAsStateCompat()
    // Plain remember, not rememberSaveable, so these flags reset if this composable leaves
    // composition.
    var adding by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf<Pass?>(null) }

    if (adding) {
        // Returning early means neither the list nor the removal dialog is composed while
        // importing. onDone sets `adding` back to false to bring the list back.
        ImportScreen(model, onDone = { adding = false }, modifier = modifier)
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(Modifier.padding(top = 8.dp)) {
                Text("Family passes", color = colors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Saved on this phone. Saath reads them aloud with no signal.",
                    color = colors.ink2, fontSize = 14.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
                Button(
                    onClick = { adding = true },
                    modifier = Modifier.padding(top = 12.dp).buttonHeight(),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.vermilion, contentColor = colors.onVermilion),
                ) { Text("+ Add a pass") }
            }
        }
        if (passes.isEmpty()) {
            item { Text("No passes yet. Add one, or use the specimen family.", color = colors.ink3, fontSize = 15.sp) }
        }
        // The key joins name and policyNumber as text, so "Asha" with "P123" gives "AshaP123". A
        // null policyNumber is joined as the text "null".
        items(passes, key = { it.name + it.policyNumber }) { pass ->
            PassCard(pass, onRemove = { confirmRemove = pass })
        }
        item {
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog stays up while confirmRemove is non-null. Dismissing it, Keep and Remove each
    // clear the value to close it.
    confirmRemove?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            title = { Text("Remove ${p.name}?") },
            text = { Text("The pass is deleted from this phone.") },
            confirmButton = {
                TextButton(onClick = { model.removePass(p); confirmRemove = null }) {
                    Text("Remove", color = colors.vermilion)
                }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = null }) { Text("Keep", color = colors.ink2) } },
            containerColor = colors.panel,
        )
    }
}

/**
 * Adds a fixed 48 dp height after any modifiers already in the chain.
 */
private fun Modifier.buttonHeight() = this.then(Modifier.height(48.dp))

@Composable
internal fun PassCard(pass: Pass, onRemove: () -> Unit) {
    val colors = LocalSaath.current
    // As used below, paint.first fills the avatar circle and paint.second colours the letter on
    // it.
    val paint = paintColor(pass.paint, colors)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.panel)
            .border(1.dp, colors.rule, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(paint.first),
                contentAlignment = Alignment.Center,
            ) { Text(pass.mark.ifBlank { pass.name.take(1) }, color = paint.second, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(pass.name, color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    listOfNotNull(pass.relation, pass.age?.let { "$it yrs" }, pass.bloodGroup).joinToString(" · "),
                    color = colors.ink3, fontSize = 13.sp,
                )
            }
            if (pass.specimen) Chip("SPECIMEN", colors.turmericUi, colors.turmericUi)
        }
        Spacer(Modifier.height(12.dp))
        // Each entry becomes a label/value row only when its field is non-null, so missing data
        // leaves no empty rows.
        val rows = listOfNotNull(
            pass.insurer?.let { "Insurer" to it },
            pass.policyNumber?.let { "Policy" to it },
            pass.memberIdOnPolicy?.let { "Member ID" to it },
            pass.tpa?.let { t -> t.name?.let { "TPA" to (it + (t.phone?.let { p -> "  $p" } ?: "")) } },
            pass.roomRentCapPerDay?.let { "Room rent cap" to "Rs ${"%,d".format(it)} a day" },
            pass.copay?.let { "Co-pay" to it },
            pass.emergencyIntimationHours?.let { "Tell insurer" to "within $it hours of emergency admission" },
            pass.allergies?.let { "Allergic to" to it },
            pass.conditions?.let { "Conditions" to it },
        )
        rows.forEach { (k, v) ->
            Row(Modifier.padding(vertical = 3.dp)) {
                // The fixed label width lines up all values in one column. Values take the rest of
                // the row and wrap within it.
                Text(k, color = colors.ink3, fontSize = 13.sp, modifier = Modifier.width(104.dp))
                Text(v, color = colors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
            }
        }
        // The specimen note repeats the SPECIMEN chip in words so the fictional data is not taken
        // as real.
        if (pass.specimen) {
            Text(
                "Specimen data: a fictional family used to show what a pass holds.",
                color = colors.ink3, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
            )
        }
        TextButton(onClick = onRemove, modifier = Modifier.padding(top = 4.dp)) {
            Text("Remove", color = colors.ink2, fontSize = 13.sp)
        }
    }
}

@Composable
private fun ImportScreen(model: HospitalViewModel, onDone: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalSaath.current
    // The draft text, error and busy flag live only while this screen is composed; pressing Back
    // discards them.
    var text by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        TextButton(onClick = onDone, modifier = Modifier.padding(top = 4.dp)) { Text("Back", color = colors.ink2) }
        Text("Add a pass", color = colors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Paste a pass link while you have signal, or the pass JSON any time. It is saved on this phone.",
            color = colors.ink2, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
        )
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; err = null },
            placeholder = { Text("Pass link or pass JSON", color = colors.ink3) },
            modifier = Modifier.fillMaxWidth().height(160.dp),
            isError = err != null,
        )
        err?.let { Text(it, color = colors.vermilion, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
        Button(
            onClick = {
                working = true
                scope.launch {
                    // The text is read once here, so importPasses works on a single value.
                    val raw = text
                    // The error message is shown as is; typing again clears it. Busy is cleared on
                    // failure too, so the button is enabled again after an error.
                    importPasses(model, raw, onDone, onError = { err = it }, onBusy = { working = it })
                }
            },
            enabled = !working && text.isNotBlank(),
            modifier = Modifier.padding(top = 12.dp).height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.vermilion, contentColor = colors.onVermilion),
        ) { Text(if (working) "Reading…" else "Save pass", fontWeight = FontWeight.SemiBold) }
        // The specimen family is added without parsing or confirmation, then onDone returns to the
        // list.
        TextButton(onClick = { model.addPasses(listOf(model.specimen())); onDone() }) {
            Text("Use the specimen family instead", color = colors.ink2)
        }
    }
}
