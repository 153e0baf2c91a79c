#!/usr/bin/env bash
# Stand-in for a remote Maven repository and a server's start line: deploys the real Groovy jars 2.5.23 and
# 3.0.25 into target/remote-repository, serves it on 127.0.0.1:8080 (the default config.yml's repository)
# and runs the stand-in server in target/server with the built GroovyLoader.jar in its plugins/.
set -e
cd "$(dirname "$0")/.."
repo=$PWD/target/remote-repository
for version in 2.5.23 3.0.25; do
    if [ ! -d "$repo/org/codehaus/groovy/groovy/$version" ]; then
        mvn -q -f stubs/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=org.codehaus.groovy:groovy:$version -DoutputDirectory="$PWD/target/jars"
        mvn -q -f stubs/pom.xml org.apache.maven.plugins:maven-deploy-plugin:3.1.4:deploy-file -Dfile="$PWD/target/jars/groovy-$version.jar" \
            -DgroupId=org.codehaus.groovy -DartifactId=groovy -Dversion=$version -Dpackaging=jar -Durl="file:$repo"
    fi
done
python3 -m http.server 8080 --bind 127.0.0.1 --directory "$repo" > /dev/null 2>&1 &
trap "kill $!" EXIT
sleep 1
mkdir -p target/server/plugins
cp target/GroovyLoader.jar target/server/plugins/
cd target/server
java -jar ../../stubs/target/bukkit-stand-in-1.0.jar
