#!/bin/sh
# The directory's web bridge: runs Server on the request's query string from the folder that
# holds .server.conf, with the build's classes and the connector on its class path.
echo "Content-Type: text/plain"
echo
cd .. && exec java -cp 'target/classes:target/dependency/*' Server "$QUERY_STRING"
