package ai.garletro.tv
