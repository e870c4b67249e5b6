package net.dalsalix.mc.model;

import com.zallevo.mobile.model.UserGrant;

/**
 * A grant as the backend sends it and the user grant store keeps it (Gson JSON). It carries
 * exactly the fields of its public view, UserGrant.
 */
public class GrantDto extends UserGrant
{
}
