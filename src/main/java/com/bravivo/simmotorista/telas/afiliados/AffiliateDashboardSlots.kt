/*
 * Holds the affiliate dashboard's fixed pieces of UI as composable lambdas stored in a singleton
 * object, so each lambda is created once and the same instance is passed on every recomposition.
 * Their receiver types decide where each can be plugged in: LazyItemScope lambdas go in as lazy
 * list items, RowScope ones as button content, and the ColumnScope body as card content.
 * `earningsStructureBody` builds on other slots by passing `incomeMultiplierIcon`,
 * `passiveIncomePanel` and `everyRideNote` as Surface content. All text and amounts are literal
 * strings, not data, and the only state is the scroll position remembered inside
 * `rulesDialogText`.
 */
package com.bravivo.simmotorista.telas.afiliados

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AutoGraph
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambdas shared by the affiliate dashboard screen.
object AffiliateDashboardSlots {

    /**
     * The title is a fixed string at the heaviest font weight, with no overflow or line limit set.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Text("Central do Afiliado", fontSize = 20.sp, fontWeight = FontWeight.Black)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
    }

    internal val rulesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.HelpOutline, contentDescription = "Regras")
    }

    /**
     * The LazyItemScope receiver lets this be passed straight in as lazy list item content. It
     * only delegates to EarningsStructureCard.
     */
    internal val earningsStructureItem: @Composable LazyItemScope.() -> Unit = {
        EarningsStructureCard()
    }

    /**
     * The body is empty, so any slot given this lambda renders nothing.
     */
    internal val `lambda$-1811096950`: @Composable () -> Unit = {}

    /**
     * Gives a fixed 16 dp vertical gap between list sections. Its width comes from the list.
     */
    internal val sectionSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    /**
     * The full-width box reserves 200 dp of height while loading and centres a spinner drawn with
     * a thinner 3 dp stroke.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(200.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(strokeWidth = 3.dp)
        }
    }

    /**
     * List item shown in place of network entries; it only delegates to EmptyNetworkState.
     */
    internal val emptyNetworkItem: @Composable LazyItemScope.() -> Unit = {
        EmptyNetworkState()
    }

    internal val `lambda$1364860010`: @Composable () -> Unit = {}

    /**
     * The text is white with no background of its own, so it is only readable inside a coloured
     * container. The 10/2 dp padding sets that container's size around the label.
     */
    internal val youBadgeLabel: @Composable () -> Unit = {
        Text(
            "VOC\u00ca",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
        )
    }

    /**
     * The Box centres the icon within whatever size its container gives it. The red tint pairs
     * with the pale red Surface that holds it in `earningsStructureBody`.
     */
    internal val incomeMultiplierIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.AutoGraph,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFD32F2F),
            )
        }
    }

    /**
     * The three lines are centred horizontally, with 16 dp padding inside the green Surface.
     */
    internal val passiveIncomePanel: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "POTENCIAL DE RENDA PASSIVA",
                color = Color(0xFF2E7D32),
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
            )
            // The headline is a literal string and is not computed from any account data.
            Text(
                "R$ 2.100,00 / m\u00eas",
                color = Color(0xFF1B5E20),
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
            )
            // The activation count of 3 also appears in the rule text of `rulesDialogText`, and
            // the two places should state the same number.
            Text(
                "Ao completar suas 3 corridas de ativa\u00e7\u00e3o!",
                color = Color(0xFF2E7D32).copy(alpha = 0.8f),
                fontSize = 11.sp,
            )
        }
    }

    /**
     * The Row centres the 16 dp star vertically against the text, which can wrap. With 11 sp text,
     * a 15 sp line height keeps wrapped lines close together.
     */
    internal val everyRideNote: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Stars,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF0369A1),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "Voc\u00ea ganha sobre CADA corrida finalizada na sua rede, 24h por dia!",
                color = Color(0xFF075985),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 15.sp,
            )
        }
    }

    /**
     * The ColumnScope receiver matches content slots such as a material3 Card's. The body stacks a
     * header, three level cards, the income panel, two commission rows and the closing note, all
     * from literal values.
     */
    internal val earningsStructureBody: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon content comes from `incomeMultiplierIcon`, which centres a 20 dp icon
                // inside this fixed 36 dp box, leaving 8 dp of margin on each side.
                Surface(
                    modifier = Modifier.size(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFFEBEE),
                    content = incomeMultiplierIcon,
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        "Multiplicador de Renda",
                        color = Color(0xFF1E293B),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        "O que acontece com 10 corridas/dia na rede:",
                        color = Color.Gray,
                        fontSize = 11.sp,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // SpaceBetween pins the first and last cards to the edges and leaves the middle one
            // between them. The three cards share one row, so their combined width must fit it.
            // Driver counts grow fivefold per level: 5, 5 × 5 = 25, 25 × 5 = 125.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                LevelSimulationCard("1\u00ba N\u00cdVEL", "5 mot.", "R$ 150/m\u00eas", Color(0xFF3B82F6))
                LevelSimulationCard("2\u00ba N\u00cdVEL", "25 mot.", "R$ 450/m\u00eas", Color(0xFF8B5CF6))
                // The three monthly figures add up to the total shown in `passiveIncomePanel` (150
                // + 450 + 1.500 = 2.100), so editing any of them means updating that headline as
                // well.
                LevelSimulationCard("3\u00ba N\u00cdVEL", "125 mot.", "R$ 1.500/m\u00eas", Color(0xFFEC4899))
            }
            Spacer(Modifier.height(16.dp))
            // The body is `passiveIncomePanel`. Its text colours are darker greens chosen to
            // contrast with this light green background.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFE8F5E9),
                content = passiveIncomePanel,
            )
            Spacer(Modifier.height(20.dp))
            // This 50% and the "50% Restante" below match the split in `rulesDialogText`: level 1
            // takes 50%, and levels 2 and 3 take 30% + 20% = 50%.
            CommissionItem(
                "Sua Indica\u00e7\u00e3o Direta",
                "50% do Pote",
                "A maior fatia para quem voc\u00ea traz pessoalmente.",
                Icons.Default.FlashOn,
            )
            // The near-white colour makes the line faint, so the 12 dp vertical padding provides
            // most of the separation.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = Color(0xFFF8FAFC),
            )
            CommissionItem(
                "Rede Indireta",
                "50% Restante",
                "Dividido entre o 2\u00ba e 3\u00ba n\u00edvel da sua estrutura.",
                Icons.Default.Hub,
            )
            Spacer(Modifier.height(16.dp))
            // The body is `everyRideNote`. Its star and text use blue tones that pair with
            // this pale blue surface.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFF0F9FF),
                content = everyRideNote,
            )
        }
    }

    /**
     * The green text has no background of its own and relies on the badge container behind it for
     * contrast.
     */
    internal val vipBadgeLabel: @Composable () -> Unit = {
        Text(
            "VIP",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = Color(0xFF2E7D32),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
        )
    }

    /**
     * No tint is set, so the icon takes the current content colour of its container. The 28 dp
     * icon is centred within the space it is given.
     */
    internal val walletIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
        }
    }

    /**
     * The RowScope receiver fits a material3 Button's content lambda, which lays out the icon, the
     * 8 dp gap and the label in a row.
     */
    internal val referButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text("INDICAR", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * The tint is a fixed grey, so unlike `walletIcon` it ignores the surrounding content colour.
     */
    internal val emptyNetworkIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.GroupAdd,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color(0xFF94A3B8),
            )
        }
    }

    /**
     * The RowScope receiver matches a button's content slot. No size is given, so the label uses
     * the ambient text style.
     */
    internal val rulesConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("ENTENDI AS REGRAS", fontWeight = FontWeight.ExtraBold)
    }

    /**
     * Two stacked lines, a large title and a smaller grey subtitle.
     */
    internal val rulesDialogTitle: @Composable () -> Unit = {
        Column {
            Text("Regras do Afiliado", fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text("Ciclo Semanal RotaNova", color = Color.Gray, fontSize = 12.sp)
        }
    }

    /**
     * The verticalScroll lets the rules scroll when the dialog's height is limited. Its state is
     * remembered, so the position survives recomposition but resets once the dialog leaves
     * composition. Because the padding comes after verticalScroll, it sits inside the scrolled
     * content and scrolls with it.
     */
    internal val rulesDialogText: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
        ) {
            // The cycle runs from Monday 00:00 to Sunday 23:59, and the next rule pays it out on
            // the following Monday.
            RuleItem(
                "Ciclo Semanal",
                "O ciclo inicia Segunda 00:00 e encerra Domingo 23:59.",
                Icons.Default.Update,
            )
            RuleItem(
                "Pagamento na Segunda",
                "O saldo acumulado na semana \u00e9 processado e pago durante a segunda-feira.",
                Icons.Default.Payments,
            )
            RuleItem(
                "Ativa\u00e7\u00e3o (3 Corridas)",
                "Fa\u00e7a apenas 3 corridas na semana para habilitar o b\u00f4nus de toda a sua rede.",
                Icons.Default.CheckCircle,
            )
            // The three shares add up to the whole pot: 50 + 30 + 20 = 100%.
            RuleItem(
                "N\u00edveis",
                "50% n\u00edvel 1, 30% n\u00edvel 2 e 20% n\u00edvel 3 sobre o pote de comiss\u00e3o.",
                Icons.Default.AccountTree,
            )
        }
    }
}
