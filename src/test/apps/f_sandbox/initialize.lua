installs = 0
function onInstalled() installs = installs + 1 end
function skin_spec() return {scale = 2} end
function greet(done, name) done("hello " .. name) end
