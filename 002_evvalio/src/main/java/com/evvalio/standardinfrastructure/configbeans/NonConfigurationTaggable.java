package com.evvalio.standardinfrastructure.configbeans;

/**
 * Marks a config bean whose items are not tagged with a configuration version:
 * they are applied as they come, without version trail.
 */
public interface NonConfigurationTaggable {
}
