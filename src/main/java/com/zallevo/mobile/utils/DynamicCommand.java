package com.zallevo.mobile.utils;

import com.zallevo.mobile.model.CryptArtifactsMetaData;

import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;

/**
 * Builds a command for one attempt with a given session and crypt artifacts, so the command can
 * be built again for each provider or user.
 */
public interface DynamicCommand {
    Command buildCommand(Session session, CryptArtifactsMetaData meta) throws Exception;
}
