/*
 * Builds the three settings dropdowns of the scan screen from one private composable. Each wrapper
 * binds a choice list from MainActivity to the matching selected property, so a pick goes straight
 * into the activity's state and from there into the settings bytes of the next connection.
 * buttonLabel is the scan button's text and also serves as the connection flag: while it reads
 * "終了" picks are ignored. expanded belongs to the caller, one per menu.
 */
package com.pelvilor.mulogger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Called inside an ExposedDropdownMenuBox, whose scope provides menuAnchor and
 * ExposedDropdownMenu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.BleScanAccRangeMenu(activity: MainActivity, expanded: MutableState<Boolean>, buttonLabel: MutableState<String>) =
    BleScanMenu("加速度レンジ", MainActivity.ACC_RANGES, activity.selectedAccRange, { activity.selectedAccRange = it }, expanded, buttonLabel)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.BleScanGyroRangeMenu(activity: MainActivity, expanded: MutableState<Boolean>, buttonLabel: MutableState<String>) =
    BleScanMenu("ジャイロレンジ", MainActivity.GYRO_RANGES, activity.selectedGyroRange, { activity.selectedGyroRange = it }, expanded, buttonLabel)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.BleScanSamplingRateMenu(activity: MainActivity, expanded: MutableState<Boolean>, buttonLabel: MutableState<String>) =
    BleScanMenu("サンプリングレート", MainActivity.SAMPLING_RATES, activity.selectedSamplingRate, { activity.selectedSamplingRate = it }, expanded, buttonLabel)

/**
 * A read-only field with the current choice and the menu of all choices. While the label is "終了"
 * the sensors run with the chosen settings, so the choice is kept.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.BleScanMenu(
    title: String,
    choices: List<Pair<Int, String>>,
    selected: Pair<Int, String>,
    onSelected: (Pair<Int, String>) -> Unit,
    expanded: MutableState<Boolean>,
    buttonLabel: MutableState<String>
) {
    // Shows only the label of the choice; onValueChange does nothing because the field is
    // read-only and changes come from the menu.
    TextField(
        value = selected.second,
        onValueChange = {},
        readOnly = true,
        label = { Text(title) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    // Tapping outside closes the menu without changing the choice.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        choices.forEach {
            // One item per choice in list order; a tap always closes the menu but calls onSelected
            // only when not connected, so picking ±2G after connecting leaves ±16G shown.
            DropdownMenuItem(
                text = { Text(it.second) },
                onClick = {
                    if (buttonLabel.value != "終了") onSelected(it)
                    expanded.value = false
                }
            )
        }
    }
}

/**
 * Reads buttonLabel.value during composition, so the text follows every change of the label.
 */
@Composable
fun BleScanButtonText(buttonLabel: MutableState<String>) {
    Text(buttonLabel.value)
}
