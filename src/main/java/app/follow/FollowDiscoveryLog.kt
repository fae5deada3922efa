/*
 * Shared logger tagged for the follow-discovery topic feature.
 */
package app.follow

import flipboard.util.Logger

val followDiscoveryLog = Logger.create("follow_discovery_topic")
