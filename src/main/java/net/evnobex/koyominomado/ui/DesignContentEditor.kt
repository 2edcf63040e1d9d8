/*
 * Shows a dialog of element and source pairs that can be added for the given category, with sun,
 * bloom and mix sources moved into a collapsible section; each button calls add and then closes.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.SourceKind

@Composable fun ContentChooser(category:String, close:()->Unit, add:(ElementKind,SourceKind)->Unit){
    // Items are pairs, so one kind can appear twice: MOTIF is offered with both MOTIF and BLOOM
    // sources. Any category other than the two named ones yields TEXT elements over twelve
    // sources.
    val basic=when(category){"絵"-> listOf(ElementKind.MOTIF to SourceKind.MOTIF,ElementKind.MOON to SourceKind.MOON,ElementKind.PALETTE to SourceKind.PALETTE,ElementKind.COLOR to SourceKind.PALETTE,ElementKind.SUN to SourceKind.SUN,ElementKind.MOTIF to SourceKind.BLOOM,ElementKind.IMAGE to SourceKind.IMAGE)
        "飾り"-> listOf(ElementKind.LINE to SourceKind.CUSTOM,ElementKind.RECT to SourceKind.CUSTOM,ElementKind.CIRCLE to SourceKind.CUSTOM)
        else-> listOf(SourceKind.TERM,SourceKind.KOU,SourceKind.DATE,SourceKind.BACKGROUND,SourceKind.PALETTE,SourceKind.SEASON,SourceKind.COLOR_STORY,SourceKind.MOON,SourceKind.SUN,SourceKind.MIX,SourceKind.CUSTOM,SourceKind.BLOOM).map{ElementKind.TEXT to it}}
    // Sun, bloom and mix sources are tucked into the collapsible section below
    val visibleBasic=basic.filter{(_,source)-> source !in listOf(SourceKind.SUN,SourceKind.BLOOM,SourceKind.MIX)}
    // For "絵" this leaves SUN and MOTIF/BLOOM; for "飾り" it is empty, so no section appears.
    val advanced=basic-visibleBasic.toSet()
    DesignerDialog("${category}を入れる",close){
        Text("選んでいる領域に追加します。後から種類や置く場所を変えられます。",color=Muted,fontSize=13.sp)
        visibleBasic.forEach{(kind,source)->OutlinedButton(onClick={add(kind,source);close()},modifier=Modifier.fillMaxWidth()){Text(if(kind==ElementKind.TEXT)source.label else kind.label)}}
        // Source labels are used here, so the second MOTIF entry shows its bloom label.
        if(advanced.isNotEmpty())DesignerSection("詳しい内容"){advanced.forEach{(kind,source)->OutlinedButton(onClick={add(kind,source);close()},modifier=Modifier.fillMaxWidth()){Text(source.label)}}}
    }
}
