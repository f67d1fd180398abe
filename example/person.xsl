<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:param name="date"/>
  <xsl:template match="/person">
    <xsl:value-of select="concat(@sunetid, ',', name, ',', $date, '&#10;')"/>
  </xsl:template>
</xsl:stylesheet>
