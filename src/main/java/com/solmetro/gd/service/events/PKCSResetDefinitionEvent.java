package com.solmetro.gd.service.events;

/** The user asked to drop a PKCS12 definition. */
public final class PKCSResetDefinitionEvent
{
  public final String definitionId;

  public PKCSResetDefinitionEvent(String definitionId)
  {
    this.definitionId = definitionId;
  }
}
