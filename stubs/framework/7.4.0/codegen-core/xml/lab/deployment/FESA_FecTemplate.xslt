<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the lab's FEC template of the framework installation: from a deploy unit (XInclude
     expanded) and the parameter FEC-NAME it makes the timing file of a new FEC, "<fec>Timing.xml",
     on the default timing network; the instantiation then sets the network chosen for the FEC. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>
	<xsl:param name="FEC-NAME"/>
	<xsl:template match="/deploy-unit">
		<fec-timing>
			<fec-name><xsl:value-of select="$FEC-NAME"/></fec-name>
			<deploy-unit-name><xsl:value-of select="information/deploy-unit-name"/></deploy-unit-name>
			<timing-network>SIS</timing-network>
		</fec-timing>
	</xsl:template>
</xsl:stylesheet>
