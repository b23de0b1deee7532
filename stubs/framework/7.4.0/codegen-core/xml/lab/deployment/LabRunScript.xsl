<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the lab's run script template of the framework installation: from a deploy unit and the
     parameters DU_NAME, EXECUTABLE (_M, _S or _R) and RT_USAGE it makes the script that starts that executable
     by hand on its FEC, "startManually_<DU_NAME><EXECUTABLE>.sh", from the FEC's folder with its configuration;
     with RT_USAGE "true" it runs under real-time (FIFO) scheduling. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:param name="DU_NAME"/>
	<xsl:param name="EXECUTABLE"/>
	<xsl:param name="RT_USAGE"/>
	<xsl:template match="/deploy-unit">
		<xsl:text>#!/bin/sh
# Starts </xsl:text><xsl:value-of select="concat($DU_NAME, $EXECUTABLE)"/><xsl:text> of the deploy unit </xsl:text>
		<xsl:value-of select="concat($DU_NAME, ' ', information/deploy-unit-version, ' (framework ', information/fesa-version, ')')"/><xsl:text> by hand.
cd "$(dirname "$0")" || exit 1
exec </xsl:text><xsl:if test="$RT_USAGE = 'true'">chrt --fifo 50 </xsl:if>
		<xsl:value-of select="concat('./', $DU_NAME, $EXECUTABLE)"/><xsl:text> -cfg fesa.cfg "$@"
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
