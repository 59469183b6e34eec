/*
 * Registers the plugin with bStats and adds three custom charts: trigger count, punishment total
 * and the block-all-links setting. The constructor only stores references. The chart lambdas read
 * the filter engine, the punishment service and the live config each time bStats collects data,
 * not at registration.
 */
package me.telridor.christianFilter.metrics;

import me.telridor.christianFilter.ChristianFilter;
import me.telridor.christianFilter.filter.FilterEngine;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import me.telridor.christianFilter.punishment.PunishmentService;

public class MetricsService {
    private static final int BSTATS_PLUGIN_ID = 30494;

    private final ChristianFilter plugin;
    private final FilterEngine filterEngine;
    private final PunishmentService punishmentService;

    public MetricsService(ChristianFilter plugin, FilterEngine filterEngine, PunishmentService punishmentService) {
        this.plugin = plugin;
        this.filterEngine = filterEngine;
        this.punishmentService = punishmentService;
    }

    public void initialize() {
        Metrics metrics = new Metrics(plugin, BSTATS_PLUGIN_ID);

        // The counters are long; Math.min caps them at Integer.MAX_VALUE before the int cast, so a
        // very large count reports as the maximum instead of wrapping negative.
        metrics.addCustomChart(new SingleLineChart("filter_triggers", () -> (int) Math.min(
                Integer.MAX_VALUE,
                filterEngine.getTriggerCounter()
        )));

        metrics.addCustomChart(new SingleLineChart("punishments_total", () -> (int) Math.min(
                Integer.MAX_VALUE,
                punishmentService.getTotalPunishments()
        )));

        // Slices are the strings "true" or "false", and a missing key reports "false".
        metrics.addCustomChart(new SimplePie("block_all_links", () ->
                String.valueOf(plugin.getConfig().getBoolean("settings.block-all-links", false))
        ));
    }
}
