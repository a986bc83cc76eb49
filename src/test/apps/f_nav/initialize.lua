log = {}
